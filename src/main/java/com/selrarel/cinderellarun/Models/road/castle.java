package com.selrarel.cinderellarun.Models.road;

import com.selrarel.cinderellarun.mesh.Mesh;

// Plain placeholder shape: a tall box (80 x 80 x 120, i.e. 4 x 4 x 6 units at scale 0.05), z up.
public class castle extends Mesh {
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
			// texture indices. 12 triangles.
			val = new short[] { 0, 3, 2, 0, 0, 0, 0, 1, 2, 2, 1, 0, 0, 0, 0, 2,
					3, 0, 4, 5, 6, 1, 1, 1, 0, 1, 2, 6, 7, 4, 1, 1,
					1, 2, 3, 0, 0, 1, 5, 2, 2, 2, 0, 1, 2, 5, 4, 0,
					2, 2, 2, 2, 3, 0, 1, 2, 6, 3, 3, 3, 0, 1, 2, 6,
					5, 1, 3, 3, 3, 2, 3, 0, 2, 3, 7, 4, 4, 4, 0, 1,
					2, 7, 6, 2, 4, 4, 4, 2, 3, 0, 3, 0, 4, 5, 5, 5,
					0, 1, 2, 4, 7, 3, 5, 5, 5, 2, 3, 0 }; } }
	

	class Part0 extends MeshPart {
		public Part0() {
			type = 0;
			val = new short[] { -40, -40, 0, 40, -40, 0, 40, 40, 0, -40, 40, 0,
					-40, -40, 120, 40, -40, 120, 40, 40, 120, -40, 40, 120 }; } }
	

	class Part1 extends MeshPart {
		public Part1() {
			type = 1;
			val = new short[] { 0, 0, -100, 0, 0, 100, 0, -100, 0, 100, 0, 0,
					0, 100, 0, -100, 0, 0 }; } }
	

	class Part2 extends MeshPart {
		public Part2() {
			type = 2;
			val = new short[] { 512, 512, 512, 0, 0, 0, 0, 512 }; } }
	
}
