/*
 * Builds a box mesh from literal arrays that createArrays loads into the inherited lists before
 * Mesh.createArrays runs. The parts are inner instances tied to this mesh through this.new.
 */
package com.selrarel.cinderellarun.Models.standart_figures;

import com.selrarel.cinderellarun.mesh.Mesh;

public class centered_cube_1x1 extends Mesh{		
		@Override
		public void createArrays() {

			containers.add(this.new Part0());
			containers.add(this.new Part1());
			containers.add(this.new Part2());
			trianglesContainers.add(this.new Triangles0());
			containersScale=20000f;
			textureScale=10240.0f;
			super.createArrays();
		}

		class Triangles0 extends IndexBuffer
		{
			public Triangles0()
			{
				// Twelve rows of nine. Rows come in pairs sharing one middle value from 0 to 5, so
				// each of Part1's six triples is used by exactly two rows.
				val=new short[] { 0, 1, 2, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0, 0, 2,
						3, 0, 4, 5, 3, 1, 1, 1, 2, 3, 3, 3, 2, 4, 1, 1, 1, 3, 2,
						2, 5, 6, 0, 2, 2, 2, 3, 0, 0, 0, 3, 5, 2, 2, 2, 0, 3, 3,
						6, 7, 1, 3, 3, 3, 0, 1, 1, 1, 0, 6, 3, 3, 3, 1, 0, 0, 7,
						4, 2, 4, 4, 4, 1, 2, 2, 2, 1, 7, 4, 4, 4, 2, 1, 1, 7, 6,
						5, 5, 5, 5, 1, 0, 3, 5, 4, 7, 5, 5, 5, 3, 2, 1 };
			
		}	
		}

		class Part0 extends MeshPart
		{
			public Part0()
			{
				type=0;
				// The eight triples are every sign combination of plus and minus 10000, which
				// gives a box centered on the origin.
				val=new short[] { 10000, -10000, 10000, 10000, 10000, 10000, -10000, 10000, 10000, -10000, -10000, 10000, -10000, 10000, -10000, -10000, -10000, -10000, 10000, -10000, -10000, 10000, 10000, -10000 };
			}
		}
		class Part1 extends MeshPart
		{
			public Part1()
			{
				type=1;
				val=new short[] { 0, 0, 20000, -20000, 0, 0, 0, -20000, 0, 20000, 0, 0, 0, 20000, 0, 0, 0, -20000 };
			}
		}
		class Part2 extends MeshPart
		{
			public Part2()
			{
				type=2;
				val=new short[] { 10240,10240, 10240, 0, 0, 0, 0, 10240,};
			}
		}

	}
