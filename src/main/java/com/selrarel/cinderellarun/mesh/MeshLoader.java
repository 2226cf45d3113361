/*
 * Turns queued mesh requests into meshes on a background thread and finishes them on the GL
 * thread. enqueue adds to pendingRequests, and processQueue starts at most one loader thread,
 * which reads the first pending request from an asset SQLite database or from model classes and
 * moves it to readyRequests. Later processQueue calls must run where a GL context is current,
 * because they call GLES20; they create buffer objects for each ready request and then drop it.
 */
package com.selrarel.cinderellarun.mesh;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.selrarel.cinderellarun.MyApplication;
import com.selrarel.cinderellarun.scene.LoadingState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeshLoader {
    /**
     * Grows by one per enqueue and is not lowered anywhere in this class, so it counts the
     * requests queued so far and serves as the divisor for loading progress.
     */
    int requestCount;
    // Both request lists are shared by the GL thread and the loader thread.
    private final List<MeshRequest> pendingRequests = Collections.synchronizedList(new ArrayList<MeshRequest>());
    final ArrayList<String> loadedDatabases = new ArrayList<>();
    final List<MeshRequest> readyRequests = Collections.synchronizedList(new ArrayList<MeshRequest>());
    /**
     * Null while no loader thread runs. The thread clears it as it finishes, which lets a later
     * processQueue call start the next one.
     */
    volatile Thread loaderThread;

    public SQLiteOpenHelper openDatabase(String dbName) {
        String data_mainPath;
        String outFileName;
        // /data/data/<package>/databases/
        if (Build.VERSION.SDK_INT >= 17) {
            data_mainPath = MyApplication.getAppContext().getApplicationInfo().dataDir + "/databases/";
        } else {
            data_mainPath = "/data/data/" + MyApplication.getAppContext().getPackageName() + "/databases/";
        }
        File f = new File(data_mainPath);
        if (!f.exists()) {
            f.mkdir();
        }
        try {
            outFileName = data_mainPath + dbName;
            f = new File(outFileName);
            // Only the first open of a name in this loader deletes any old file and copies the
            // asset afresh; later opens reuse that copy.
            if (!loadedDatabases.contains(dbName)) {
                if (f.exists()) {
                    f.delete();
                }
                InputStream input = MyApplication.getAppContext().getAssets().open(dbName);
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                int length;
                // Both streams close when this block ends, even if read or write throws. Each pass
                // copies up to 1024 bytes until read returns -1.
                try (input; fos) {
                    while ((length = input.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                }
                loadedDatabases.add(dbName);
                Log.e("MeshLoader", "copy  " + data_mainPath + "  " + dbName);
            }
        } catch (IOException ex) {
            // A failed copy is only reported; a helper for the name is still returned below.
            MyApplication.getMainActivity().getCrashReporter().logExceptionInThread(ex, "openDB");
        }
        return new MeshDatabaseHelper(MyApplication.getAppContext(), dbName);
    }

    /**
     * Reads one mesh from the tables named name plus _f, _v, _n and _t, then from the table named
     * name itself. Returns null if the _f table is missing or empty.
     */
    public Mesh loadMesh(SQLiteDatabase db, String name) {
        Mesh mesh = new Mesh();
        Cursor indexcursor;
        try {
            indexcursor = db.query(name + "_f", null, null, null, null, null, null);
        } catch (SQLiteException ignore) {

            return null;
        }
        // Each _f row becomes one index buffer holding its first nine columns, read by position,
        // so the table's column order matters.
        if (indexcursor.moveToFirst()) {
            do {
                Mesh.IndexBuffer p = mesh.new IndexBuffer();
                p.val = new short[9];
                for (int i = 0; i < 9; i++) {
                    p.val[i] = indexcursor.getShort(i);
                }
                mesh.trianglesContainers.add(p);
            } while (indexcursor.moveToNext());
        }
        if (mesh.trianglesContainers.isEmpty()) {
            indexcursor.close();
            return null;
        }
        // A missing _v, _n or _t table is not caught here; its SQLiteException reaches the catch
        // in loadRequest instead.
        Cursor c = db.query(name + "_v", null, null, null, null, null, null);
        // Every _v and _n row becomes its own three-value part of type 0 or 1, and every _t row a
        // two-value part of type 2, all appended in that order.
        if (c.moveToFirst()) {
            do {
                Mesh.MeshPart p = mesh.new MeshPart();
                p.val = new short[3];
                p.type = 0;
                for (int i = 0; i < 3; i++) {
                    p.val[i] = c.getShort(i);
                }
                mesh.containers.add(p);
            } while (c.moveToNext());
        }
        c.close();
        c = db.query(name + "_n", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                Mesh.MeshPart p = mesh.new MeshPart();
                p.val = new short[3];
                p.type = 1;
                for (int i = 0; i < 3; i++) {
                    p.val[i] = c.getShort(i);
                }
                mesh.containers.add(p);
            } while (c.moveToNext());
        }
        c.close();
        c = db.query(name + "_t", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                Mesh.MeshPart p = mesh.new MeshPart();
                p.val = new short[2];
                p.type = 2;
                for (int i = 0; i < 2; i++) {
                    p.val[i] = c.getShort(i);
                }
                mesh.containers.add(p);
            } while (c.moveToNext());
        }
        Cursor scalecursor = null;
        try {
            // Only the first row is read, with columns 0 and 1 giving the two scales. Without this
            // table the mesh keeps the values it was created with.
            scalecursor = db.query(name, null, null, null, null, null, null);
            if (scalecursor.moveToFirst()) {
                    mesh.containersScale = scalecursor.getFloat(0);
                    mesh.textureScale = scalecursor.getFloat(1);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        indexcursor.close();
        c.close();

        if (scalecursor != null) {
            scalecursor.close();
        }
        return mesh;
    }

    void prepareMesh(Mesh m, float scale, Integer frame, boolean invertNormals, float tscale) {
        prepareMesh(m, new float[]{scale, scale, scale}, frame, invertNormals, tscale);
    }

    void prepareMesh(Mesh mes, float[] scale, Integer frameStart, boolean invertNormals, float tscale) {
        // A mesh whose vertex buffer already exists is skipped, so a repeated call does not
        // rescale or flip it a second time.
        if (mes.mVertexCoords != null) {
            return;
        }
        mes.createArrays();

        if (scale != null) {
            Mesh.preScale(mes, scale);
        }
        if (invertNormals) {
            for (int q = 0; q < mes.normalVertices.length; q++) {
                mes.normalVertices[q] = -mes.normalVertices[q];
            }
        }
        // A tscale of 1 skips the loop; otherwise each entry is multiplied, so 0.25 with a tscale
        // of 2 becomes 0.5.
        if (tscale != 1) {
            for (int q = 0; q < mes.textureVertices.length; q++) {
                mes.textureVertices[q] = mes.textureVertices[q] * tscale;
            }
        }
        mes.createFloatBuffers();
    }

    void enqueue(MeshRequest meshRequest) {
        pendingRequests.add(meshRequest);
        requestCount++;
    }

    void prepareMeshes(List<Mesh> meshes, float scale, Integer start_frame, boolean model_normals, float tscale) {
        for (Mesh mesh : meshes) {
            prepareMesh(mesh, scale, start_frame, model_normals, tscale);
        }
    }

    public boolean isIdle() {
        return pendingRequests.isEmpty() && readyRequests.isEmpty();

    }

    void processQueue() {
        // Each loader thread handles only the first pending request, so later requests need
        // further processQueue calls once loaderThread is null again.
        if (!pendingRequests.isEmpty() && loaderThread == null) {
            loaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MeshRequest meshRequest = pendingRequests.get(0);
                    // Categories containing .db are read from that asset database. Any other
                    // category goes to loadModel, which adds the request to readyRequests itself.
                    if (meshRequest.category.contains(".db")) {

                        loadRequest(meshRequest);

                        readyRequests.add(meshRequest);
                    } else {

                        meshRequest.loadModel(MeshLoader.this, meshRequest.scale, meshRequest.category, meshRequest.modelName, meshRequest.frameStart);
                    }

                    // The request is removed only after it is in readyRequests, so isIdle cannot
                    // return true while the request is between the two lists.
                    pendingRequests.remove(meshRequest);
                    loaderThread = null;
                    // report overall loading progress
                    // The loading screen is gone once loading ends, while a later request (a
                    // resized water tile) still reports here.
                    LoadingState loading = MyApplication.getMainActivity().getGlView().renderer.hudRenderer.loadingState;
                    // Progress climbs toward 0.95 as the pending list shrinks: with requestCount 4
                    // and one request left, it is 0.95 - 0.95/4 = 0.7125.
                    if (loading != null) loading.loadingWidget.setProgress(0.95f - pendingRequests.size() * 0.95f / requestCount);

                }
            });
            loaderThread.start();
        }
        if (!readyRequests.isEmpty()) {
            // Walking backwards lets remove(i) run without shifting entries not yet visited.
            // Requests the loader adds meanwhile land beyond the starting index and wait for the
            // next call.
            for (int i = readyRequests.size()-1; i >=0; i--) {
                if (readyRequests.get(i).loaded) {
                    for (Mesh mesh : readyRequests.get(i).meshes) {
                        // Meshes that already hold buffer IDs are skipped; the three generated IDs
                        // are passed to createVBO in order.
                        if (mesh.gpuBufferIds == null) {
                            mesh.gpuBufferIds = new int[3];
                            GLES20.glGenBuffers(3, mesh.gpuBufferIds, 0);
                            mesh.createVBO(mesh.gpuBufferIds[0], mesh.gpuBufferIds[1], mesh.gpuBufferIds[2]);
                        }
                    }
                } else {
                    MyApplication.getMainActivity().getCrashReporter().logEvent("ERROR", "model not loaded!" + readyRequests.get(i).category + ", " + readyRequests.get(i).modelName);
                }

               readyRequests.remove(i);

            }


        }

    }

    public void loadRequest(MeshRequest meshRequest) {
        SQLiteOpenHelper dbOpenHelper = null;
        SQLiteDatabase db = null;
        try {
            dbOpenHelper = openDatabase(meshRequest.category);
            db = dbOpenHelper.getReadableDatabase();
            Mesh m;

            // Frames are tables named modelName plus a counter starting at frameStart. With
            // frameStart 0 and model m, it reads m0, m1 and so on, and stops at the first one for
            // which loadMesh returns null.
            if (meshRequest.frameStart >= 0) {
                int frame = meshRequest.frameStart;
                //load all frames from set
                while ((m = loadMesh(db, meshRequest.modelName + frame)) != null) {
                    meshRequest.meshes.add(m);
                    frame++;
                }
            } else {
                m = loadMesh(db, meshRequest.modelName);
                if (m != null) {

                    Log.e("TMP", "mesh.containersScale=" + m.containersScale + "  name=" + meshRequest.modelName + "  " + db.getPath());
                    meshRequest.meshes.add(m);
                }
            }

            prepareMeshes(meshRequest.meshes, meshRequest.scale, null, meshRequest.flipNormals, meshRequest.textureScale);
            meshRequest.loaded = true;

        } catch (Throwable e) {
            // Any failure leaves loaded false, so processQueue logs the request as not loaded and
            // drops it; meshes read before the failure stay in the list.
            MyApplication.getMainActivity().getCrashReporter().logExceptionInThread(e, "loadframes");
        } finally {
            // The database and its helper are closed on every path, including after a failure.
            if (db != null) {
                db.close();
            }
            if (dbOpenHelper != null) {
                dbOpenHelper.close();
            }
        }
    }
}
