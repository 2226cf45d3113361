/*
 * Builds a fixed mesh from literal arrays: createArrays adds this mesh's inner parts to the
 * inherited lists and sets both scales before Mesh.createArrays runs. MeshRequest.loadModel
 * creates Mesh classes like this one by reflection through their no-argument constructor.
 */
package com.selrarel.cinderellarun.Models.road;

import com.selrarel.cinderellarun.mesh.Mesh;

public class road extends Mesh {
	@Override
	public void createArrays() {

		containers.add(this.new Part0());
		containers.add(this.new Part1());
		containers.add(this.new Part2());
		trianglesContainers.add(this.new Triangles0());
		containersScale=500f;
		textureScale=10240.0f;
		super.createArrays();
	}

	class Triangles0 extends IndexBuffer {
		public Triangles0() {
			// Six rows of the nine values loadMesh reads per _f row; in each row the first three
			// stay within Part0's seven triples.
			val = new short[] { 0, 1, 2, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0, 0, 2,
					3, 0, 4, 5, 1, 1, 1, 1, 0, 1, 2, 1, 0, 4, 1, 1, 1, 2, 3, 0,
					5, 6, 2, 2, 2, 2, 0, 1, 2, 2, 1, 5, 2, 2, 2, 2, 3, 0 }; } }
	

	class Part0 extends MeshPart {
		public Part0() {
			type = 0;
			val = new short[] { -5000, -5000, 10000, 5000, -5000, 10000, 5000,
					5000, 10000, -5000, 5000, 10000, -5000, -5000, 0, 5000, -5000, 0, 5000,
					5000, 0 }; } }
	

	class Part1 extends MeshPart {
		public Part1() {
			type = 1;
			val = new short[] { 0, 0, 500, 0, -500, 0, 500, 0, 0 }; } }
	

	class Part2 extends MeshPart {
		public Part2() {
			type = 2;
			val = new short[] {0,10240, 10240, 10240, 10240, 0,0,0,}; } }
	
}
