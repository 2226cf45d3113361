/*
 * Builds a fixed mesh from literal arrays that createArrays adds to the inherited lists, together
 * with both scales, before Mesh.createArrays runs. Part0 holds a 60000-wide square at third
 * coordinate 0 and the same square again at -15000.
 */
package com.selrarel.cinderellarun.Models.road;

import com.selrarel.cinderellarun.mesh.Mesh;

public class step extends Mesh {
	@Override
	public void createArrays() {

		containers.add(this.new Part0());
		containers.add(this.new Part1());
		containers.add(this.new Part2());
		trianglesContainers.add(this.new Triangles0());
		containersScale=60000f;
		textureScale=513.026f;
		super.createArrays();
	}

	class Triangles0 extends IndexBuffer {
		public Triangles0() {
			// Ten rows of nine. In each row the first three values reach at most 7, Part0's eighth
			// triple, the middle three reach index 4 of Part1's five triples, and the last three
			// reach index 9 of Part2's ten pairs.
			val = new short[] { 0, 1, 2, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0, 0, 2,
					3, 0, 4, 5, 1, 1, 1, 1, 4, 5, 6, 1, 0, 4, 1, 1, 1, 6, 7, 4,
					5, 6, 2, 2, 2, 2, 4, 5, 6, 2, 1, 5, 2, 2, 2, 6, 7, 4, 7, 4,
					0, 3, 3, 3, 4, 5, 6, 0, 3, 7, 3, 3, 3, 6, 7, 4, 3, 2, 6, 4,
					4, 4, 8, 9, 5, 6, 7, 3, 4, 4, 4, 5, 4, 8 }; } }
	

	class Part0 extends MeshPart {
		public Part0() {
			type = 0;
			val = new short[] { -30000, -30000, 0, 30000, -30000, 0, 30000,
					30000, 0, -30000, 30000, 0, -30000, -30000, -15000, 30000, -30000, -15000, 30000,
					30000, -15000, -30000, 30000, -15000 }; } }
	

	class Part1 extends MeshPart {
		public Part1() {
			type = 1;
			val = new short[] { 0, 0, 5, 0, -5, 0, 5, 0, 0, -5, 0, 0, 0, 5, 0 }; } }
	

	class Part2 extends MeshPart {
		public Part2() {
			type = 2;
			val = new short[] {1, 511, 511, 511, 511, 1,1,1,1,130,511,130,511,2,1,2,1,3,511,3,}; } }
	
}
