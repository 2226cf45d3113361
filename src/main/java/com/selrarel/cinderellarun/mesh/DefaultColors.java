/*
 * Four 1.0 components that MeshRequest copies whenever no color is given.
 */
package com.selrarel.cinderellarun.mesh;

public class DefaultColors {

	public final static float[] defaultColor = new float[] {
			1.0f, 1.0f, 1.0f, 1.0f
	};

}
