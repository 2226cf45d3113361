package com.selrarel.cinderellarun.Models.butterfly;

import com.selrarel.cinderellarun.mesh.Mesh;

// Plain placeholder shape: two flat triangle wings side by side in the z = 0 plane, 50 units wide.
public class butterfly_0 extends Mesh {
	@Override
	public void createArrays() {

		containers.add(this.new Part0());
		containers.add(this.new Part1());
		containers.add(this.new Part2());
		trianglesContainers.add(this.new Triangles0());
		containersScale=1f;
		textureScale=512f;
		super.createArrays();
	}

	class Triangles0 extends IndexBuffer {
		public Triangles0() {
			// Nine shorts per triangle: three Part0 vertex, three Part1 normal and three Part2
			// texture indices. 2 triangles.
			val = new short[] { 0, 1, 2, 0, 0, 0, 0, 1, 2, 0, 3, 4, 0, 0, 0, 0,
					3, 4 }; } }
	

	class Part0 extends MeshPart {
		public Part0() {
			type = 0;
			val = new short[] { 0, 0, 0, 25, -15, 0, 25, 15, 0, -25, 15, 0,
					-25, -15, 0 }; } }
	

	class Part1 extends MeshPart {
		public Part1() {
			type = 1;
			val = new short[] { 0, 0, 5 }; } }
	

	class Part2 extends MeshPart {
		public Part2() {
			type = 2;
			val = new short[] { 256, 256, 512, 0, 512, 512, 0, 512, 0, 0 }; } }
	
}
