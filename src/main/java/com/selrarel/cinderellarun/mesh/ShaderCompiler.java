/*
 * Compiles GLSL shader stages and links them into programs. On a compile or link failure it logs
 * the info log and throws a RuntimeException carrying it. createProgram expects two already
 * compiled shader ids, such as those from compileShader, and leaves the linked program in use.
 */
package com.selrarel.cinderellarun.mesh;

import android.opengl.GLES20;
import android.util.Log;

class ShaderCompiler {
    static int createProgram(int vertexShaderId, int fragmentShaderId, String[] attributes) {


        int shaderProgramId = GLES20.glCreateProgram();

        // If glCreateProgram returns 0, the 0 is passed back without linking or throwing.
        if (shaderProgramId != 0) {
            GLES20.glAttachShader(shaderProgramId, vertexShaderId);
            GLES20.glAttachShader(shaderProgramId, fragmentShaderId);

            if (attributes != null) {
                final int size = attributes.length;
                for (int i = 0; i < size; i++) {
                    // Attribute i is bound to location i before linking, since bindings take
                    // effect only at link time; the array order therefore fixes the locations the
                    // program uses.
                    GLES20.glBindAttribLocation(shaderProgramId, i, attributes[i]);
                }
            }

            linkProgram(shaderProgramId);
        }
        return shaderProgramId;
    }

    static int compileShader(int shaderType, String shaderSrc) {
        int shaderId = GLES20.glCreateShader(shaderType);
        String shaderInfoLog = null;
        if (shaderId != 0) {
            GLES20.glShaderSource(shaderId, shaderSrc);
            GLES20.glCompileShader(shaderId);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS,
                    compileStatus, 0);

            // If the compilation failed, delete the shader.
            if (compileStatus[0] == 0) {
                shaderInfoLog = "Error compiling shader " + shaderType + ":" +
                        GLES20.glGetShaderInfoLog(shaderId);
                Log.e("ShaderHelper", shaderInfoLog);
                GLES20.glDeleteShader(shaderId);
                shaderId = 0;
            }
        }
        // Also reached when glCreateShader returned 0, in which case the exception has a null
        // message.
        if (shaderId == 0) {
            throw new RuntimeException(shaderInfoLog);
        }

        return shaderId;
    }

    private static void linkProgram(int program) {

        GLES20.glLinkProgram(program);
        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

        // If the link failed, delete the program.
        String errorMessage = null;
        if (linkStatus[0] == 0) {
            errorMessage = "Error creating program:" + GLES20.glGetProgramInfoLog(program);
            Log.e("ShaderHelper", errorMessage);
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (program == 0) {
            throw new RuntimeException(errorMessage);
        }
        // A linked program becomes current immediately, so creating a program changes the active
        // GL program.
        GLES20.glUseProgram(program);
    }
}
