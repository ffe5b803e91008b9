/*
 * Loads a texture by downloading its file from the appdata server and then decoding it. load
 * builds a root composite task holding a thread task. That thread task builds a group that first
 * waits on the shared download queue, when the queue supplies a wait task, and then downloads the
 * file. A clean download stores its local path in bitmapPath. Once the thread task succeeds, a
 * bitmap read task is appended to the same root, and its pixels go to the texture. The root's
 * finish settles the outcome: a cancel is silent, an error fails this task, and otherwise it is
 * done.
 */
package yo.lib.gl.stage.util;

import android.content.Context;

import java.io.File;

import app.core.server.api.config.ServerConfig;
import core.android.bitmap.BitmapLoadTask;
import core.android.bitmap.PixelBuffer;
import core.android.download.DownloadQueue;
import core.android.download.FileDownloadTask;
import core.android.io.storage.StorageUtil;
import core.android.task.WaitTask;
import core.android.texture.BaseTexture;
import core.android.texture.TextureLoadTask;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import lib.android.AndroidHost;
import lib.android.Logger;

import rs.lib.mp.RsError;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskBuilder;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;
import rs.lib.util.PathUtil;

public final class AppdataTextureDownloadTask extends TextureLoadTask {
    /**
     * Local path of the downloaded file; bitmapReadyOnDisk sets it, and it is read when the bitmap
     * is decoded and assigned.
     */
    private String bitmapPath;
    private final String serverPath;
    /**
     * Root composite of the current attempt; it is null while idle and is cleared on finish and on
     * cancel.
     */
    private CompositeTask loadTask;

    /**
     * Factory given to the texture through setLoadTaskBuilder; each create call makes a fresh task
     * for the same texture and path.
     */
    public static final class Builder extends TextureLoadTask.Builder {
        private final String serverPath;
        private final BaseTexture texture;

        public Builder(BaseTexture texture, String serverPath) {
            super();
            Intrinsics.checkNotNullParameter(texture, "texture");
            Intrinsics.checkNotNullParameter(serverPath, "serverPath");
            this.texture = texture;
            this.serverPath = serverPath;
        }

        @Override // TextureLoadTask.Builder
        public TextureLoadTask create() {
            return new AppdataTextureDownloadTask(this.texture, this.serverPath, null);
        }
    }


    /**
     * Entry used by Builder; the marker argument is ignored and only selects this overload.
     */
    public AppdataTextureDownloadTask(BaseTexture texture, String serverPath, DefaultConstructorMarker marker) {
        this(texture, serverPath);
    }

    private AppdataTextureDownloadTask(BaseTexture texture, String serverPath) {
        super(texture);
        this.serverPath = serverPath;
    }


    /**
     * Runs after the thread task succeeds. It throws if no download path was recorded, then queues
     * a decode of that file on the current root.
     */
    private void afterMainFinish() {
        String path = this.bitmapPath;
        if (path == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bitmapPath");
        }
        final BitmapLoadTask readTask = new BitmapLoadTask(path, false, this.texture.getTextureManager().getRenderer().textureFormat);
        readTask.onFinishCallback = new Task.FinishCallback() {
            public void onFinish(TaskEvent event) {
                Intrinsics.checkNotNullParameter(event, "event");
                // A cancelled or failed read leaves the texture untouched.
                if (readTask.isCancelled()) {
                    return;
                }
                if (!readTask.isSuccess()) {
                    return;
                }
                PixelBuffer p = readTask.getPixelBuffer();
                if (p == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                String path = AppdataTextureDownloadTask.this.bitmapPath;
                if (path == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("bitmapPath");
                }
                // Hands the decoded pixels to the texture, tagged with the local file path.
                AppdataTextureDownloadTask.this.texture.setPixelBuffer(p, path, false);
            }
        };
        // doCancel nulls the root, so a cancel that lands before this point makes this throw.
        CompositeTask rootTask = this.loadTask;
        if (rootTask == null) {
            throw new IllegalStateException("Required value was null.");
        }
        rootTask.add(readTask);
    }

    /**
     * The URL is the appdata base plus serverPath, and the file goes under appdata/ in internal
     * storage, with an external-storage target as well. For serverPath "a/b.jpg" the URL is
     * appdataUrl + "a/b.jpg" and the file is the local form of "appdata/a/b.jpg" under filesDir.
     */
    private FileDownloadTask createDownloadTask() {
        String url = ServerConfig.appdataUrl + this.serverPath;
        String downloadPath = PathUtil.toLocalPath("appdata/" + this.serverPath);
        Context context = AndroidHost.geti().getContext();
        File internalDownloadTarget = new File(context.getFilesDir(), downloadPath);
        File externalDownloadTarget = new File(StorageUtil.getExternalDir(context), downloadPath);
        final FileDownloadTask downloadTask = new FileDownloadTask(url, internalDownloadTarget);
        downloadTask.setExternalTarget(externalDownloadTarget);
        // When the download starts, it registers itself with the shared DownloadQueue.
        downloadTask.onStartSignal.add(new DownloadQueueListener(downloadTask));
        downloadTask.onFinishCallback = new Task.FinishCallback() {
            public void onFinish(TaskEvent event) {
                Intrinsics.checkNotNullParameter(event, "event");
                Logger.log("downloadTask=" + downloadTask);
                // Only an uncancelled download with no error records its result path.
                if (downloadTask.isCancelled()) {
                    return;
                }
                if (downloadTask.getError() != null) {
                    return;
                }
                AppdataTextureDownloadTask.this.bitmapReadyOnDisk(downloadTask);
            }
        };
        return downloadTask;
    }

    /**
     * Keeps the path of the file the download produced; a missing result file throws.
     */
    private void bitmapReadyOnDisk(FileDownloadTask downloadTask) {
        File file = downloadTask.getResultFile();
        if (file == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String path = file.getPath();
        Intrinsics.checkNotNullExpressionValue(path, "resultFile.path");
        this.bitmapPath = path;
    }

    @Override
    protected void doStart() {
        load();
    }

    /**
     * A retry rebuilds the whole chain, including a new root task.
     */
    @Override
    protected void doRetry(boolean isGroupRetry) {
        load();
    }

    /**
     * Stops a running root and forgets it; with nothing loading, this does nothing.
     */
    @Override
    protected void doCancel() {
        Task task = this.loadTask;
        if (task != null) {
            if (task.isRunning()) {
                task.cancel();
            }
            this.loadTask = null;
        }
    }

    private void load() {
        final CompositeTask rootTask = new CompositeTask();
        this.loadTask = rootTask;
        rootTask.setName("AppdataTextureDownloadTask.loadTask");
        rootTask.onFinishCallback = new Task.FinishCallback() {
            public void onFinish(TaskEvent event) {
                Intrinsics.checkNotNullParameter(event, "event");
                // The root is cleared first, so a finished root can never be cancelled later.
                AppdataTextureDownloadTask.this.loadTask = null;
                RsError mainError = rootTask.getError();
                if (rootTask.isCancelled()) {
                    return;
                }
                if (mainError != null) {
                    AppdataTextureDownloadTask.this.errorFinish(mainError);
                    return;
                }
                AppdataTextureDownloadTask.this.done();
            }
        };
        // The group is made by a builder, so the wait and download tasks exist only once the
        // thread task builds them.
        final ThreadTask mainTask = new ThreadTask(AndroidHost.geti().threadController, new TaskBuilder() {
            public Task build() {
                CompositeTask group = new CompositeTask();
                group.setName("AppdataTextureDownloadTask.c");
                WaitTask waitTask = DownloadQueue.getInstance().createWaitTask();
                // The wait is added only when the queue hands one out; both children use the
                // "successive" mode, with the wait first and the download after.
                if (waitTask != null) {
                    group.add(waitTask, false, "successive");
                }
                group.add(AppdataTextureDownloadTask.this.createDownloadTask(), false, "successive");
                return group;
            }
        });
        mainTask.onFinishCallback = new Task.FinishCallback() {
            public void onFinish(TaskEvent event) {
                Intrinsics.checkNotNullParameter(event, "event");
                // Decoding is scheduled only when the thread task succeeded.
                if (!mainTask.isSuccess()) {
                    return;
                }
                AppdataTextureDownloadTask.this.afterMainFinish();
            }
        };
        rootTask.add(mainTask);
        rootTask.start();
    }
}
