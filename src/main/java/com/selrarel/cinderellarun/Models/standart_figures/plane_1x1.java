/*
 * Builds a flat square mesh: four corners at plus or minus 30000 with a zero third coordinate, one
 * shared Part1 triple and four Part2 pairs, all loaded into the inherited lists before
 * Mesh.createArrays.
 */
package com.selrarel.cinderellarun.Models.standart_figures;

import com.selrarel.cinderellarun.mesh.Mesh;

public class plane_1x1 extends Mesh {
		@Override
		public void createArrays() {

			containers.add(this.new Part0());
			containers.add(this.new Part1());
			containers.add(this.new Part2());
			trianglesContainers.add(this.new Triangles0());
			containersScale=60000f;
			textureScale=512f;
			super.createArrays();
		}

		class Triangles0 extends IndexBuffer {
			public Triangles0() {
				// Two rows of nine, with corners 0, 1, 2 and 2, 3, 0, which split the square along
				// its diagonal from corner 0 to corner 2.
				val = new short[] { 0, 1, 2, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0, 0, 2,
						3, 0 }; } }
		

		class Part0 extends MeshPart {
			public Part0() {
				type = 0;
				val = new short[] { -30000, -30000, 0, 30000, -30000, 0, 30000,
						30000, 0, -30000, 30000, 0 }; } }
		

		class Part1 extends MeshPart {
			public Part1() {
				type = 1;
				val = new short[] { 0, 0, 5 }; } }
		

		class Part2 extends MeshPart {
			public Part2() {
				type = 2;
				val = new short[] {0,512, 512, 512, 512, 0,0,0,}; } }
		
}
