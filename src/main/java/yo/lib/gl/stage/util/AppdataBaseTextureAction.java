/*
 * Wraps an AppdataBaseTexture as a no-argument function that can be posted to a thread controller;
 * invoking it runs runMarkFileUsage.
 */
package yo.lib.gl.stage.util;

import kotlin.jvm.functions.Function0;

public final class AppdataBaseTextureAction implements Function0 {
    public final AppdataBaseTexture texture;

    public AppdataBaseTextureAction(AppdataBaseTexture texture) {
        this.texture = texture;
    }

    @Override
    public final Object invoke() {
        this.texture.runMarkFileUsage();
        return null;
    }
}
