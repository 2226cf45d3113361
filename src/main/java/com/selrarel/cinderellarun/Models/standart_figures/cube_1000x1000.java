/*
 * Builds a box mesh from literal arrays loaded into the inherited lists in createArrays. It
 * differs from cube_1x1 only in containersScale, which is 3000 here against 30000 there.
 */
package com.selrarel.cinderellarun.Models.standart_figures;

import com.selrarel.cinderellarun.mesh.Mesh;

public class cube_1000x1000 extends Mesh{		
		@Override
		public void createArrays() {

			containers.add(this.new Part0());
			containers.add(this.new Part1());
			containers.add(this.new Part2());
			trianglesContainers.add(this.new Triangles0());
			containersScale=3000f;
			textureScale=512f;
			super.createArrays();
		}

		class Triangles0 extends IndexBuffer
		{
			public Triangles0()
			{
				// Twelve rows of nine shorts. Rows come in pairs that share one middle value from
				// 0 to 5, one for each of Part1's six triples.
				val=new short[] { 0, 1, 2, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0, 0, 2,
						3, 0, 4, 5, 6, 1, 1, 1, 3, 0, 1, 6, 7, 4, 1, 1, 1, 1, 2,
						3, 0, 3, 5, 2, 2, 2, 3, 0, 1, 5, 4, 0, 2, 2, 2, 1, 2, 3,
						3, 2, 6, 3, 3, 3, 3, 0, 1, 6, 5, 3, 3, 3, 3, 1, 2, 3, 2,
						1, 7, 4, 4, 4, 3, 0, 1, 7, 6, 2, 4, 4, 4, 1, 2, 3, 1, 0,
						4, 5, 5, 5, 3, 0, 1, 4, 7, 1, 5, 5, 5, 1, 2, 3 };
			
		}	
		}

		class Part0 extends MeshPart
		{
			public Part0()
			{
				type=0;
				// Corners span -15000 to 15000 on the first two axes and 0 to 30000 on the third,
				// so the box starts at zero on that axis instead of being centered.
				val=new short[] { -15000, -15000, 0, -15000, 15000, 0, 15000,
						15000, 0, 15000, -15000, 0, -15000, -15000, 30000,
						15000, -15000, 30000, 15000, 15000, 30000, -15000,
						15000, 30000 };
			}
		}
		class Part1 extends MeshPart
		{
			public Part1()
			{
				type=1;
				val=new short[] { 0, 0, -5, 0, 0, 5, 0, -5, 0, 5, 0, 0, 0, 5, 0,
						-5, 0, 0 };
			}
		}
		class Part2 extends MeshPart
		{
			public Part2()
			{
				type=2;
				val=new short[] { 512, 512, 512, 0, 0, 0, 0, 512,};
			}
		}

	}
