/*
 * Loads a raw resource as text, line by line, for use as shader source. Each line gets a trailing
 * newline so that GLSL directives and line comments stay separate. An IOException while reading
 * returns null instead of partial text.
 */
package com.selrarel.cinderellarun.mesh;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShaderSource {
    public static String readRawResource(Context context, int shader) {
        InputStream inputStream = context.getResources().openRawResource(shader);
        InputStreamReader inputStreamReader = new InputStreamReader(
                inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String nextLine;
        StringBuilder body = new StringBuilder();
        // Closing the reader on exit also closes the wrapped resource stream.
        try (bufferedReader) {
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine).append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return body.toString();
    }
}
