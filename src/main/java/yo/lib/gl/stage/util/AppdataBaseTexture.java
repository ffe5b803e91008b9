/*
 * A texture whose image comes from a server appdata path, and which keeps that file's usage record
 * fresh. The constructor installs a download task builder for the path and marks usage once. It
 * then marks usage again on every half-day tick of the stage until it is disposed. Each marking is
 * posted to the host thread controller, which calls runMarkFileUsage back through
 * AppdataBaseTextureAction.
 */
package yo.lib.gl.stage.util;

import android.text.format.DateUtils;

import core.android.texture.BaseTexture;

import kotlin.Unit;

import lib.android.AndroidHost;

import rs.lib.mp.DebugFlags;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.EventListener;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;

public class AppdataBaseTexture extends BaseTexture {
	/**
	 * The listener is held in a field so the same instance can be removed from the signal in
	 * doDispose.
	 */
	private final EventListener onHalfDayTick = (event) -> markFileUsage();
	private final String myServerPath;
	private Stage myStage;

	public AppdataBaseTexture(Stage stage, String serverPath) {
		super(stage.getRenderer().getTextureManager());
		myStage = stage;
		myServerPath = serverPath;
		setLoadTaskBuilder(new AppdataTextureDownloadTask.Builder(this, serverPath));
		markFileUsage();
		myStage.getHalfDayTickSignal().add(onHalfDayTick);
	}

	private void markFileUsage() {
		AndroidHost.geti().threadController.post(new AppdataBaseTextureAction(this));
	}

	public Unit runMarkFileUsage() {
		// In debug builds the expiration age drops to one hour so expiry can be observed quickly.
		long expirationAge = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS;
		if (DebugFlags.debug) {
			expirationAge = DateUtils.HOUR_IN_MILLIS;
		}
		YoRepository.INSTANCE.getAppDataRepository().markFileUsage(myServerPath, expirationAge);
		// Returns null, not Unit.INSTANCE; the posting action ignores the result.
		return null;
	}

	@Override
    protected void doDispose() {
		myStage.getHalfDayTickSignal().remove(onHalfDayTick);
		// The stage reference is dropped only after the tick listener is removed from it.
		myStage = null;
	}

	public String getServerPath() {
		return myServerPath;
	}
}
