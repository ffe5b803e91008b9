/*
 * Listener for a download task's start signal; on start it reports to the shared DownloadQueue the
 * task it was created for.
 */
package yo.lib.gl.stage.util;

import core.android.download.DownloadQueue;
import core.android.download.FileDownloadTask;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public final class DownloadQueueListener implements EventListener<Event> {
    final FileDownloadTask downloadTask;

    DownloadQueueListener(FileDownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    public void onEvent(Event event) {
        DownloadQueue.getInstance().onDownloadStart(this.downloadTask);
    }
}
