/*
 * Renders an animated water surface over the landscape as a GL display object, driven by the
 * landscape's water manifest and the live weather and sky. doInit must run first: it clones the
 * base manifest into currentManifest, builds the shader uniform arrays, and creates the shader,
 * quad and textures. reflectSky and setWindSpeed then turn cloud cover, wind, fog, air colour and
 * the sun or moon position into those arrays and into currentManifest. Sky-change and landscape
 * play-change listeners rerun reflectSky while the layer is on stage. Each doRender advances time
 * phases and wind offsets by the frame delta, uploads every uniform, binds the textures and draws
 * one blended quad.
 */
package yo.lib.gl.effects.water.real;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import core.android.texture.BaseTexture;
import core.android.texture.GlDisplayObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import lib.android.AndroidHost;
import lib.android.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rs.lib.gl.render.Quad;
import rs.lib.gl.render.RgbColor;
import rs.lib.gl.render.Rotation;
import rs.lib.gl.render.Shader;
import rs.lib.gl.render.Texture;
import rs.lib.gl.render.Vector2;
import rs.lib.gl.render.Vector4;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.TouchEvent;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.WaterManifest;
import yo.lib.gl.stage.model.AirModel;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.model.SkyModel;

public class WaterLayer extends GlDisplayObject {

    @NotNull
    private final LandscapeView landscapeView;

    @Nullable
    private final BaseTexture waterMaskTexture;

    @NotNull
    private final BaseTexture landscapeDisplayTexture;
    /**
     * Number of geo wave animation frames loaded, and the modulus for frame indices in doRender.
     */
    private final int numGeoTextures;

    /**
     * Slots stay null until loadGeoWavesAnimationData fills them; doRender and doDispose skip null
     * slots.
     */
    @NotNull
    private Texture[] geoWaves;

    /**
     * Working copy of the base manifest from doInit on, holding the weather-adjusted colour and
     * speeds that doRender reads, while getManifest keeps the unmodified values these are derived
     * from.
     */
    @NotNull
    private WaterManifest currentManifest;
    private boolean isRiver;

    @NotNull
    private Quad quad;

    @NotNull
    private Shader shader;

    @NotNull
    private Texture ripple;

    /**
     * Uniform "params": camY, angleX, angleZ and biasY from the base manifest. All four params
     * arrays and fogParams2 are first created in doInit, so setWindSpeed, reflectSky and doRender
     * depend on it.
     */
    @NotNull
    private float[] params;

    /**
     * Uniform "params2": dirZ, then Fresnel F0, wave height and opacity, which setWindSpeed
     * overwrites from wind strength.
     */
    @NotNull
    private float[] params2;

    /**
     * Uniform "params3": lengthy reflections, smooth reflections, low-frequency wave height and
     * low-frequency wave frequency; the first three are rewritten by setWindSpeed.
     */
    @NotNull
    private float[] params3;

    /**
     * Uniform "params4": low-frequency wave choppiness and reflection percent; the last two
     * entries stay zero.
     */
    @NotNull
    private float[] params4;

    /**
     * Fog red, green and blue in the 0..1 range, then fog density written by setFog.
     */
    @NotNull
    private float[] fogParams;

    /**
     * Light source x, y flipped to the bottom-origin window axis, radius, and occlusion scaled by
     * the clear-sky factor.
     */
    @NotNull
    private float[] sunParams;

    /**
     * Light source colour in 0..1, with alpha holding the clear-sky factor.
     */
    @NotNull
    private float[] sunColor;

    /**
     * Units-to-meters, fog radius around the light source, horizon y in window coordinates, and
     * visibility as a fraction of 3700.
     */
    @NotNull
    private float[] fogParams2;

    @NotNull
    private Rotation rot;

    /**
     * Two phases kept in [0, 1): x advances by the low-frequency water speed, y by the water
     * speed.
     */
    @NotNull
    private Vector2 time;

    @NotNull
    private Vector2 uvRatio;

    /**
     * Wind-driven texture offsets; x and y wrap within ±27, z and w within ±1 in doRender.
     */
    @NotNull
    private Vector4 windOffset;

    @NotNull
    private Vector2 windDir;
    private float width;
    private float height;
    /**
     * Wall-clock millisecond base for the elapsed time that doRender computes.
     */
    private long timeStart;
    /**
     * Elapsed seconds at the previous frame, used to get the per-frame delta.
     */
    private float lastTimeSec;
    /**
     * Scratch point reused by reflectSky and doMotion to avoid allocating.
     */
    private final Point tempPoint;

    public WaterLayer(@NotNull LandscapeView landscapeView, @Nullable BaseTexture waterMaskTexture, @NotNull BaseTexture landscapeDisplayTexture) {
        this.landscapeView = landscapeView;
        this.waterMaskTexture = waterMaskTexture;
        this.landscapeDisplayTexture = landscapeDisplayTexture;
        this.numGeoTextures = 64;
        this.geoWaves = new Texture[this.numGeoTextures];
        this.currentManifest = new WaterManifest();
        this.fogParams = new float[]{1.0f, 1.0f, 1.0f, 0.0f};
        this.sunParams = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        this.sunColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        this.rot = new Rotation();
        this.time = new Vector2();
        this.uvRatio = new Vector2();
        this.windOffset = new Vector4();
        this.windDir = new Vector2(1.0f, 0.0f);
        this.tempPoint = new Point();
        this.name = "waterLayer";
        // width and height start at 0, so this call is never skipped and it creates the hit
        // rectangle.
        this.setSize(200, 200);
        this.setInteractive(true);
    }

    /**
     * The water section of the landscape manifest; throws IllegalStateException when the landscape
     * defines no water.
     */
    @NotNull
    public final WaterManifest getManifest() {
        WaterManifest water = this.landscapeView.getInfo().getManifest().getWater();
        if (water != null) {
            return water;
        }
        throw new IllegalStateException("Required value was null.");
    }

    @NotNull
    public final LandscapeView getLandscapeView() {
        return this.landscapeView;
    }

    @Nullable
    public final BaseTexture getWaterMaskTexture() {
        return this.waterMaskTexture;
    }

    @NotNull
    public final BaseTexture getLandscapeDisplayTexture() {
        return this.landscapeDisplayTexture;
    }

    @NotNull
    public final Vector4 getWindOffset() {
        return this.windOffset;
    }

    public final void setWindOffset(@NotNull Vector4 windOffset) {
        this.windOffset = windOffset;
    }

    /**
     * Returns the vector that doRender advances in place each frame.
     */
    @NotNull
    public final Vector2 getTime() {
        return this.time;
    }

    public final void setTime(@NotNull Vector2 time) {
        this.time = time;
    }

    public final boolean isRiver() {
        return this.isRiver;
    }

    public final void setRiver(boolean isRiver) {
        this.isRiver = isRiver;
    }

    @NotNull
    public final Vector2 getWindDir() {
        return this.windDir;
    }

    public final void setWindDir(@NotNull Vector2 windDir) {
        this.windDir = windDir;
    }

    public final long getTimeStart() {
        return this.timeStart;
    }

    public final void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    public final YoStageModel getStageModel() {
        return getSkyModel().stageModel;
    }

    public final SkyModel getSkyModel() {
        return this.landscapeView.getSkyModel();
    }

    private final void onSkyChange(rs.lib.mp.event.DeltaEvent event) {
        reflectSky();
    }

    private final void onLandscapePlayChange(Object obj) {
        reflectSky();
    }

    /**
     * Does nothing until GL is initialized. Picks the light source, applies finite wind values,
     * then fills fog, water colour and sun uniforms; setWindSpeed and setFog run here, so params
     * and fogParams2 must exist.
     */
    private final void reflectSky() {
        if (!isGlInitialized()) {
            return;
        }
        Logger.log("WaterLayer.isPlay=" + this.landscapeView.getLandscape().isPlay());
        getSkyModel().isCoveredWithClouds();
        // The factor falls off quadratically. For example, cover 0.5 gives 0.25, and cover 1
        // removes the shine and the sun colour alpha completely.
        float clearSkyFactor = (float) Math.pow(1.0F - this.getStageModel().getWeather().clouds.getCover(), 2.0F);
        float y = this.landscapeView.getGlobalHorizonLevel();
        this.getSkyModel().getSunPointInsideStage(this.tempPoint);
        Point point = this.tempPoint;
        float r;
        int shinerColor;
        float occlusion;
        // Pick the sun or the moon as the reflected light source
        if ((this.globalToLocal(point, point).y < this.landscapeView.getInfo().getManifest().getHorizonLevel() + this.getSkyModel().getSunDiameter() / 2.0f * 3.0F)) {
            // The sun point is fetched again so the following steps use stage coordinates rather
            // than the local ones used in the test.
            this.getSkyModel().getSunPointInsideStage(this.tempPoint);
            r = this.getSkyModel().getSunDiameter() * this.getSkyModel().getScale() / 2.0f;
            shinerColor = this.getSkyModel().getSunColor();
            occlusion = this.landscapeView.findShinerOcclusion(this.tempPoint.x, this.tempPoint.y, r);
        } else {
            this.getSkyModel().getMoonPointInsideStage(this.tempPoint);
            r = this.getSkyModel().getMoonDiameter() * this.getSkyModel().getScale() / 2.0f;
            // 16777215 is 0xFFFFFF, so each moon colour channel becomes 1.0; with occlusion 0 the
            // moon adds no occlusion term to sunParams.
            shinerColor = 16777215;
            occlusion = 0.0f;
        }
        YoStageModel.Wind wind = this.getStageModel().getWeather().wind;
        float speed = wind.speed.getValue();
        // A NaN or infinite wind value leaves the previous wind settings in place.
        if (!Float.isInfinite(speed) && !Float.isNaN(speed)) {
            this.setWindSpeed(wind.speed.getValue());
        }
        float direction = wind.direction.getValue();
        if (!Float.isInfinite(direction) && !Float.isNaN(direction)) {
            this.setWindDirection(wind.direction.getValue());
        }
        // Fog radius shrinks as the light source moves from the horizon. With r 40 and a distance
        // of 20: 1 - 0.5 * 0.75 = 0.625, square root 0.79, radius 31.6; at 4r/3 or further it is
        // 0.
        float fogRadius = (float)Math.sqrt(Math.max(1.0F - Math.abs(this.tempPoint.y - y) / r * 0.75F, 0.0F)) * r;
        this.setFog(this.getStageModel().air.getVisibilityM(), 5.0f);
        this.setFogColor(this.getStageModel().air.color);
        this.fogParams2[1] = fogRadius;
        // Horizon level is converted from layer-local to global coordinates before the flip below.
        this.fogParams2[2] = this.localToGlobal(new Point(0.0f, this.getManifest().getHorizonLevel())).y;
        // Convert the horizon to GL window coordinates (origin at the bottom)
        this.fogParams2[2] = this.getRenderer().getHeight() - this.fogParams2[2] - 1.0f;
        RgbColor ambientColor = new RgbColor(this.getStageModel().light.getAmbientLightColor());
        RgbColor airColor = new RgbColor(this.getStageModel().air.color);
        // Base water colour tinted by ambient light at 40 percent, plus air colour at 24 percent;
        // only the first three colour entries are written here, alpha comes from setWindSpeed.
        RgbColor waterColor = new RgbColor(this.getManifest().getColor()).times(ambientColor).scaled(0.39999998F).plus(airColor.scaled(0.24000001F));
        this.currentManifest.getColor()[0] = waterColor.get(0);
        this.currentManifest.getColor()[1] = waterColor.get(1);
        this.currentManifest.getColor()[2] = waterColor.get(2);
        this.sunParams[0] = this.tempPoint.x;
        // Flips y to the bottom-origin window axis: in a 1000-high renderer, y 100 becomes 899.
        this.sunParams[1] = this.getRenderer().getHeight() - this.tempPoint.y - 1.0f;
        this.sunParams[2] = r;
        this.sunParams[3] = occlusion * clearSkyFactor;
        this.sunColor[0] = ((float)Color.red(shinerColor)) / 255.0f;
        this.sunColor[1] = ((float)Color.green(shinerColor)) / 255.0f;
        this.sunColor[2] = ((float)Color.blue(shinerColor)) / 255.0f;
        this.sunColor[3] = clearSkyFactor;
    }

    /**
     * Maps a wind speed to wave, reflection and speed uniforms. strength is the speed over 8^1.5 *
     * 0.836 (about 18.9), capped at 1; speed 5 gives 0.264, whose root 0.514 scales choppiness
     * and, times 1.5, wave height.
     */
    public final void setWindSpeed(float speed) {
        float strength = Math.min(speed / ((float)Math.pow(8.0f, 1.5f) * 0.836f), 1.0f);
        float sign = Math.signum(speed);
        if (this.getManifest().getUseRealReflection()) {
            // Only with real reflections does wind set water alpha: speed 2.5 or more gives full
            // alpha.
            this.currentManifest.getColor()[3] = Math.min(speed / 2.5f, 1.0f);
        }
        // force grows with the square of speed, so sign restores direction for negative speeds;
        // speed 5 gives 0.6125 * 25 / 80 = 0.191.
        float force = 0.6125f * speed * speed * 1.0f / 80.0f;
        float signedForce = force * sign;
        this.currentManifest.setWindSpeed(this.getManifest().getWindSpeed() * signedForce * 0.25f * 1.5f);
        this.currentManifest.setLfWindSpeed(signedForce * this.getManifest().getLfWaveFrequency() * this.getManifest().getWindSpeed() * this.getManifest().getLfWindSpeed());
        this.params3[2] = this.getManifest().getLfWaveHeight() * strength;
        this.params4[0] = this.getManifest().getLfWaveChoppy() * (float)Math.sqrt(strength);
        float waveScale = (float)Math.sqrt(strength) * 1.5f;
        this.params2[2] = this.getManifest().getWaveHeight() * waveScale;
        // Stronger wind shortens lengthy reflections by up to 0.15, speeds water by up to 20
        // percent, and raises opacity and Fresnel F0, both capped at 1.
        this.params3[0] = this.getManifest().getLengthyReflections() - 0.15f * strength;
        this.currentManifest.setWaterSpeed(this.getManifest().getWaterSpeed() * (1.0f + 0.2f * strength));
        this.params3[1] = this.getManifest().getSmoothReflections() * (1.0f + (float)Math.pow(strength, 0.333f) * this.getManifest().getSmoothReflectionsMax());
        this.params2[3] = Math.min(this.getManifest().getOpacity() * (0.9f + 0.3f * strength), 1.0f);
        this.params2[1] = Math.min(this.getManifest().getFresnelF0() + 0.1f * strength, 1.0f);
    }

    /**
     * Visibility is capped at 3700, and the mist factor is never below the one for 7000. For
     * example, 1850 sets fogParams2[3] to 0.5 and 50000 sets it to 1.
     */
    public final void setFog(float visibility, float density) {
        float maxVisibility = 3700.0f;
        float limitedVisibility = Math.min(visibility, maxVisibility);
        float minMistK = AirModel.computeMistK(7000);
        float mistK = AirModel.computeMistK(limitedVisibility);
        float fogK = Math.max(minMistK, mistK);
        this.fogParams[3] = fogK * density;
        this.fogParams2[3] = limitedVisibility / maxVisibility;
    }

    public final void setFogColor(int color) {
        this.fogParams[0] = ((float)Color.red(color)) / 255.0f;
        this.fogParams[1] = ((float)Color.green(color)) / 255.0f;
        this.fogParams[2] = ((float)Color.blue(color)) / 255.0f;
    }

    /**
     * Ignored for rivers so the flow direction set in doInit is kept.
     */
    public final void setWindDirection(float direction) {
        if (this.isRiver) {
            return;
        }
        // Starts from the (0, -1) vector rotated by the wind direction.
        Vector2 dir = new Vector2(0.0f, -1.0f).rotated(direction);
        this.windDir = dir;
        // Shift the direction sideways by half a unit toward the side given by the sign of x,
        // then normalize.
        Vector2 sideShift = new Vector2(dir.getX() < 0.0f ? -0.5f : 0.5f, 0.0f);
        this.windDir.add(sideShift);
        this.windDir.normalize();
    }

    public final void setSize(float width, float height) {
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        Rectangle hitRect = this.getHitRect();
        if (hitRect == null) {
            this.setHitRect(new Rectangle(0.0f, 0.0f, width, height));
            return;
        }
        hitRect.setWidth(width);
        hitRect.setHeight(height);
    }

    /**
     * Loads one texture per frame slot; path "water/textures/anim" yields anim0.png to anim63.png
     * under that folder.
     */
    public final void loadGeoWavesAnimationData(@NotNull String path) {
        int count = this.numGeoTextures;
        int index = 0;
        while (index < count) {
            Context context = AndroidHost.geti().getContext();
            String fileName = String.format(path + "/anim%d.png", index);
            this.geoWaves[index] = new Texture(context, fileName, false, false, false);
            ++index;
        }
    }

    @Override
    public void doRender(@NotNull float[] transform) {
        // deltaSec is the wall time since the previous frame and scales every per-frame advance
        // below.
        float elapsedSec = (float)(System.currentTimeMillis() - this.timeStart) / 1000.0f;
        float deltaSec = elapsedSec - this.lastTimeSec;
        this.lastTimeSec = elapsedSec;
        // For a 200 by 100 layer in a 1000 by 500 renderer, x is 0.2 and y is 1000 * 100 / (500 *
        // 200) = 1.
        this.uvRatio.getValues()[0] = this.width / this.getRenderer().getWidth();
        this.uvRatio.getValues()[1] = this.getRenderer().getWidth() * this.height / (this.getRenderer().getHeight() * this.width);
        this.rot.set(this.getManifest().getAngleZ(), this.getManifest().getAngleX(), 0.0f);
        // Subtracting the floor wraps each phase into [0, 1), so 1.3 becomes 0.3.
        this.time.getValues()[0] += this.currentManifest.getWaterSpeedLf() * deltaSec;
        this.time.getValues()[1] += this.currentManifest.getWaterSpeed() * deltaSec;
        this.time.getValues()[0] -= (float)Math.floor(this.time.getValues()[0]);
        this.time.getValues()[1] -= (float)Math.floor(this.time.getValues()[1]);
        float riverSpeed = 0.0f;
        // Rivers drift at 0.1 meters per second, turned into layer units, on top of the wind
        // speeds.
        if (this.isRiver) {
            riverSpeed = 0.1f / this.getManifest().getUnitsToMeters();
        }
        this.windOffset.add(this.windDir.rotated(0.0f).scaled((this.currentManifest.getWindSpeed() + riverSpeed) * deltaSec),
                this.windDir.rotated(0.0f).scaled(deltaSec * (this.currentManifest.getLfWindSpeed() + riverSpeed)));
        // Keep the wave offsets within their repeat period
        while (this.windOffset.getValues()[0] > 27.0f) {
            this.windOffset.getValues()[0] = this.windOffset.getValues()[0] - 27.0f;
        }
        while (this.windOffset.getValues()[0] < -27.0f) {
            this.windOffset.getValues()[0] = this.windOffset.getValues()[0] + 27f;
        }
        while (this.windOffset.getValues()[1] > 27.0f) {
            this.windOffset.getValues()[1] = this.windOffset.getValues()[1] - 27.0f;
        }
        while (this.windOffset.getValues()[1] < -27.0f) {
            this.windOffset.getValues()[1] = this.windOffset.getValues()[1] + 27f;
        }
        while (this.windOffset.getValues()[2] > 1.0f) {
            this.windOffset.getValues()[2] = this.windOffset.getValues()[2] - 1.0f;
        }
        while (this.windOffset.getValues()[2] < -1.0f) {
            this.windOffset.getValues()[2] = this.windOffset.getValues()[2] + 1.0f;
        }
        while (this.windOffset.getValues()[3] > 1.0f) {
            this.windOffset.getValues()[3] = this.windOffset.getValues()[3] - 1.0f;
        }
        while (this.windOffset.getValues()[3] < -1.0f) {
            this.windOffset.getValues()[3] = this.windOffset.getValues()[3] + 1.0f;
        }
        // There are 128 frame steps per unit of time.getX(), taken modulo the 64 geo textures. For
        // example, frame 130.4 gives index 2, next index 3 and fraction 0.4, which the shader uses
        // as geo_frame_time to blend the two frames.
        float frame = this.time.getX() * 128.0f;
        int frameIndex = ((int)Math.floor(frame)) % this.numGeoTextures;
        int nextFrameIndex = (frameIndex + 1) % this.numGeoTextures;
        float frameFraction = frame - (float)Math.floor(frame);
        // scale uses the x-axis scale and translation of the column-major GL transform.
        float scale = 1.0f / (this.width * 0.5f * transform[0]);
        float translateX = transform[12];
        float rx = ((-translateX - 1.0f) / (2.0f / scale - 2.0f) * 2.0f - 1.0f) * (1.0f - scale) * 0.5f;
        float offsetY = transform[13] * 0.5f + 0.5f - this.uvRatio.getValues()[1] / scale;
        // The copy zeroes low-frequency wave height while the geo textures are not loaded, without
        // changing the stored params3.
        float[] frameParams3 = this.params3.clone();
        Texture firstWave = this.geoWaves[0];
        if (firstWave == null) {
            frameParams3[2] = 0.0f;
        }
        // The shader must be in use before its uniforms are set.
        this.shader.use();
        this.shader.setMat4("uMVMatrix", transform, 1);
        this.shader.setVec2("resolution", new float[]{this.getRenderer().getWidth(), this.getRenderer().getHeight()}, 1);
        this.shader.setVec3("touch", new float[]{rx, -scale * offsetY, scale}, 1);
        this.shader.setVec2("uv_ratio", this.uvRatio.getValues(), 1);
        this.shader.setVec4("params", this.params, 1);
        this.shader.setVec4("params2", this.params2, 1);
        this.shader.setVec4("params3", frameParams3, 1);
        this.shader.setVec4("params4", this.params4, 1);
        this.shader.setVec4("color", this.currentManifest.getColor(), 1);
        this.shader.setMat3("rotation", this.rot.getMatrix(), 1);
        this.shader.setVec4("offset", this.windOffset.getValues(), 1);
        this.shader.setVec4("fog_params", this.fogParams, 1);
        this.shader.setVec4("fog_params2", this.fogParams2, 1);
        this.shader.setVec4("sun_params", this.sunParams, 1);
        this.shader.setVec4("sun_color", this.sunColor, 1);
        this.shader.setVec2("time", this.time.getValues(), 1);
        this.shader.setFloat("geo_frame_time", frameFraction);
        this.landscapeDisplayTexture.setMipMapGenerated(false);
        this.bindBaseTexture(this.landscapeDisplayTexture, 2, 0);
        BaseTexture maskTexture = this.waterMaskTexture;
        if (maskTexture != null) {
            this.bindBaseTexture(maskTexture, 1, 1);
        }
        // Ripple normals use unit 2, and the current and next geo frames use 3 and 4 for blending.
        this.ripple.bind(2);
        Texture wave = this.geoWaves[frameIndex];
        if (wave != null) {
            wave.bind(3);
        }
        if ((wave = this.geoWaves[nextFrameIndex]) != null) {
            wave.bind(4);
        }
        // Texture space spans 0..1 horizontally and 0..uv_ratio.y / scale vertically.
        Vector4 bounds = new Vector4(0.0f, 0.0f, 1.0f, this.uvRatio.getValues()[1] / scale);
        // The mask box is placed inside those bounds with top and bottom flipped; a top of 0.3 and
        // a bottom of 0.8 give y from 0.7 to 0.2 of the height, both shifted by offsetY.
        Vector4 shift = new Vector4(bounds.get(0) + (bounds.get(2) - bounds.get(0)) * this.getManifest().getMaskAabb().getLeft(), bounds.get(1) + (bounds.get(3) - bounds.get(1)) * (1.0f - this.getManifest().getMaskAabb().getTop()) + offsetY, bounds.get(0) + (bounds.get(2) - bounds.get(0)) * this.getManifest().getMaskAabb().getRight(), bounds.get(1) + (bounds.get(3) - bounds.get(1)) * (1.0f - this.getManifest().getMaskAabb().getBottom()) + offsetY);
        // Map the texture rectangle to clip space
        Vector4 shift2 = shift.scaled(2.0f).minus(1.0f);
        // The standard source-alpha, one-minus-source-alpha blend, so the water composites over the
        // landscape by its alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The quad is drawn over the mask box only, with matching texture coordinates.
        Rectangle vertexRect = new Rectangle(shift2.get(0), shift2.get(1), shift2.get(2) - shift2.get(0), shift2.get(3) - shift2.get(1));
        Rectangle textureRect = new Rectangle(shift.get(0), shift.get(1), shift.get(2) - shift.get(0), shift.get(3) - shift.get(1));
        this.quad.draw(vertexRect, textureRect);
    }

    @Override
    protected void doMotion(@NotNull TouchEvent event) {
        this.tempPoint.set(event.getX(), event.getY());
        Point point = this.tempPoint;
        point = this.globalToLocal(point, point);
        event.consumed = true;
        Logger.log("WaterLayer.doMotion(), action=" + event.getAction() + ", x=" + point.x + ", y=" + point.y);
    }

    /**
     * Must run before rendering: it fixes shader defines, the working manifest and all uniform
     * arrays.
     */
    public void doInit() {
        LandPart landPart = this.landscapeView.land;
        if (landPart != null) {
            // The projection depends on the land part's height; without a land part initialization
            // fails.
            this.getManifest().computeProjection(landPart.getHeight());
        } else {
            throw new IllegalStateException("Required value was null.");
        }

        // The define must be added before the clone and the shader build so that both see it.
        if (this.waterMaskTexture == null) {
            this.getManifest().getDefs().add("NO_MASK");
        }
        // Cloned after the defines change, so later weather edits touch only the copy.
        this.currentManifest = this.getManifest().clone();
        this.params = new float[]{this.getManifest().getCamY(), this.getManifest().getAngleX(), this.getManifest().getAngleZ(), this.getManifest().getBiasY()};
        this.params2 = new float[]{this.getManifest().getDirZ(), this.getManifest().getFresnelF0(), this.getManifest().getWaveHeight(), this.getManifest().getOpacity()};
        this.params3 = new float[]{this.getManifest().getLengthyReflections(), this.getManifest().getSmoothReflections(), 0.0f, this.getManifest().getLfWaveFrequency()};
        this.params4 = new float[]{this.getManifest().getLfWaveChoppy(), this.getManifest().getReflectionPercent(), 0.0f, 0.0f};
        this.fogParams2 = new float[]{this.getManifest().getUnitsToMeters(), 0.0f, 0.0f, 1.0f};
        this.windOffset = new Vector4(0.0f, 0.0f, 0.0f, 0.0f);
        this.time = new Vector2(0.0f, 0.0f);
        // A non-NaN flow direction marks the water as a river and fixes its drift direction.
        float flowDirection = this.getManifest().getFlowDirection();
        if (!Float.isNaN(flowDirection)) {
            this.isRiver = true;
            this.windDir = new Vector2(0.0f, -1.0f).rotated(-this.getManifest().getFlowDirection());
        }
        // Defaults: wind speed 1 and clear visibility, which setFog caps to 3700.
        this.setWindSpeed(1.0f);
        this.setFog(50000.0F, 5.0f);
        AndroidHost host = AndroidHost.geti();
        // Compiled with the manifest defines, including NO_MASK when there is no mask texture.
        this.shader = new Shader(host.getContext(), "water/shaders/water.glsl", this.getManifest().getDefs());
        this.quad = new Quad();
        this.ripple = new Texture(host.getContext(), this.getManifest().getNormals(), true, true, false);
        this.loadGeoWavesAnimationData("water/textures/anim");
        this.reflectSky();
        // Reset last so the first frame's delta starts near zero.
        this.timeStart = System.currentTimeMillis();
        this.lastTimeSec = 0.0f;
    }

    /**
     * Registers both listeners and refreshes the sky uniforms at once.
     */
    protected void doStageAdded() {
        this.getSkyModel().onChange.add(new SkyChangeReference(this));
        this.landscapeView.getLandscape().onPlayChange.add(new LandscapePlayChangeReference(this));
        this.reflectSky();
    }

    /**
     * Removes the listeners added in doStageAdded through newly built but equal references.
     */
    protected void doStageRemoved() {
        this.getSkyModel().onChange.remove(new SkyChangeReference(this));
        this.landscapeView.getLandscape().onPlayChange.remove(new LandscapePlayChangeReference(this));
    }

    /**
     * GL resources are released only when GL was initialized; the parent dispose runs last.
     */
    protected void doDispose() {
        int index = 0;
        if (this.isGlInitialized()) {
            this.shader.dispose();
            this.ripple.dispose();
            int count = this.numGeoTextures;
            while (index < count) {
                Texture wave = this.geoWaves[index++];
                if (wave == null) continue;
                wave.dispose();
            }
        }
        super.doDispose();
    }

    // Function references compare equal by receiver and method, so a new instance can remove the listener
    private static final class SkyChangeReference extends FunctionReferenceImpl implements Function1 {
        SkyChangeReference(WaterLayer layer) {
            super(1, layer, WaterLayer.class, "onSkyChange", "onSkyChange(Lrs/lib/mp/event/DeltaEvent;)V", 0);
        }

        @Override
        public Object invoke(Object event) {
            ((WaterLayer) receiver).onSkyChange((rs.lib.mp.event.DeltaEvent) event);
            return Unit.INSTANCE;
        }
    }

    /**
     * Same equality rule as SkyChangeReference, for the landscape play-state listener.
     */
    private static final class LandscapePlayChangeReference extends FunctionReferenceImpl implements Function1 {
        LandscapePlayChangeReference(WaterLayer layer) {
            super(1, layer, WaterLayer.class, "onLandscapePlayChange", "onLandscapePlayChange(Ljava/lang/Object;)V", 0);
        }

        @Override
        public Object invoke(Object value) {
            ((WaterLayer) receiver).onLandscapePlayChange(value);
            return Unit.INSTANCE;
        }
    }
}
