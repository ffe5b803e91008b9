/*
 * Builds a display container holding two sprites from the stage atlas, a body and then a crown,
 * each pivoted at its centre, and exposes both so callers can adjust them.
 */
package yo.lib.gl.stage.sky.space;

import core.android.texture.Sprite;

import rs.lib.gl.atlas.TextureAtlas;
import rs.lib.mp.display.Container;

public class Sun extends Container {
    private Sprite myBody;

    private Sprite myCrown;

    public Sun(TextureAtlas stageTextureAtlas) {
        name = "Sun";

        /*
            MAIN BODY
         */
        this.myBody = new Sprite(stageTextureAtlas.getTexture("moon_back"));
        // The pivot sits at half the width and height, so position and scale act around the
        // sprite's centre; a 64x64 texture gets pivot (32, 32).
        this.myBody.setPivotX(this.myBody.getWidth() / 2);
        this.myBody.setPivotY(this.myBody.getHeight() / 2);
        this.myBody.setScaleX(1);
        this.myBody.setScaleY(1);
        addChild(this.myBody);

        /*
            CROWN
         */
        this.myCrown = new Sprite(stageTextureAtlas.getTexture("crown"));
        // The crown is centred the same way, so placing both sprites at one point makes them
        // concentric.
        this.myCrown.setPivotX(this.myCrown.getWidth() / 2);
        this.myCrown.setPivotY(this.myCrown.getHeight() / 2);
        this.myCrown.setScaleX(1);
        this.myCrown.setScaleX(1);
        addChild(this.myCrown);
    }


    public Sprite getBody() {
        return myBody;
    }

    public Sprite getCrown() {
        return myCrown;
    }


}
