package yo.lib.gl.effects.water.real;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import core.android.texture.BaseTexture;

import k.a.a0.d_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import lib.android.AndroidHost;
import lib.android.Logger;

import m.d.i.c.b_2;
import m.d.i.c.c_2;
import m.d.i.c.e_2;
import m.d.i.c.f_2;
import m.d.i.c.g_2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.WaterManifest;
import yo.lib.gl.stage.model.AirModel;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.model.SkyModel;

public class WaterLayer extends d_2 {

    @NotNull
    private final LandscapeView landscapeView;

    @Nullable
    private final BaseTexture waterMaskTexture;

    @NotNull
    private final BaseTexture landscapeDisplayTexture;
    private final int numGeoTextures;

    @NotNull
    private m.d.i.c.d_2[] geoWaves;

    @NotNull
    private WaterManifest currentManifest;
    private boolean isRiver;

    @NotNull
    private b_2 quad;

    @NotNull
    private c_2 shader;

    @NotNull
    private m.d.i.c.d_2 ripple;

    @NotNull
    private float[] params;

    @NotNull
    private float[] params2;

    @NotNull
    private float[] params3;

    @NotNull
    private float[] params4;

    @NotNull
    private float[] fogParams;

    @NotNull
    private float[] sunParams;

    @NotNull
    private float[] sunColor;

    @NotNull
    private float[] fogParams2;

    @NotNull
    private m.d.i.c.a rot;

    @NotNull
    private e_2 time;

    @NotNull
    private e_2 uvRatio;

    @NotNull
    private g_2 windOffset;

    @NotNull
    private e_2 windDir;
    private float width;
    private float height;
    private long timeStart;
    private float lastTimeSec;
    private final rs.lib.mp.c0.e_2 tempPoint;

    public WaterLayer(@NotNull LandscapeView landscapeView, @Nullable BaseTexture waterMaskTexture, @NotNull BaseTexture landscapeDisplayTexture) {
        this.landscapeView = landscapeView;
        this.waterMaskTexture = waterMaskTexture;
        this.landscapeDisplayTexture = landscapeDisplayTexture;
        this.numGeoTextures = 64;
        this.geoWaves = new m.d.i.c.d_2[64];
        this.currentManifest = new WaterManifest();
        this.fogParams = new float[]{1.0f, 1.0f, 1.0f, 0.0f};
        this.sunParams = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
        this.sunColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        this.rot = new m.d.i.c.a();
        this.time = new e_2();
        this.uvRatio = new e_2();
        this.windOffset = new g_2();
        this.windDir = new e_2(1.0f, 0.0f);
        this.tempPoint = new rs.lib.mp.c0.e_2();
        this.name = "waterLayer";
        this.setSize(200, 200);
        this.setInteractive(true);
    }

    /**
     * Throws when the landscape manifest has no water section.
     */
    @NotNull
    public final WaterManifest getManifest() {
        WaterManifest water = this.landscapeView.getInfo().getManifest().getWater();
        if (water != null) {
            return water;
        }
        throw new IllegalStateException("Required value was null.".toString());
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
    public final g_2 getWindOffset() {
        return this.windOffset;
    }

    public final void setWindOffset(@NotNull g_2 windOffset) {
        this.windOffset = windOffset;
    }

    @NotNull
    public final e_2 getTime() {
        return this.time;
    }

    public final void setTime(@NotNull e_2 time) {
        this.time = time;
    }

    public final boolean isRiver() {
        return this.isRiver;
    }

    public final void setRiver(boolean isRiver) {
        this.isRiver = isRiver;
    }

    @NotNull
    public final e_2 getWindDir() {
        return this.windDir;
    }

    public final void setWindDir(@NotNull e_2 windDir) {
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

    private final void reflectSky() {
        // The parameter arrays such as fogParams2 are created in doInit, so nothing may be written
        // before GL initialisation.
        if (!isGlInitialized()) {
            return;
        }
        Logger.log("WaterLayer.isPlay=" + this.landscapeView.getLandscape().isPlay());
        getSkyModel().isCoveredWithClouds();
        // The factor falls off quadratically. For example, h() = 0.5 gives 0.25, and h() = 1
        // removes the shine and the sun colour alpha completely.
        float clearSkyFactor = (float) Math.pow(1.0F - this.getStageModel().getWeather().c.h(), 2.0F);
        float y = this.landscapeView.getGlobalHorizonLevel();
        this.getSkyModel().getSunPointInsideStage(this.tempPoint);
        rs.lib.mp.c0.e_2 point = this.tempPoint;
        float r;
        int shinerColor;
        float occlusion;
        // Pick the sun or the moon as the reflected light source
        if ((this.globalToLocal(point, point).b < this.landscapeView.getInfo().getManifest().getHorizonLevel() + this.getSkyModel().getSunDiameter() / 2.0f * 3.0F)) {
            this.getSkyModel().getSunPointInsideStage(this.tempPoint);
            r = this.getSkyModel().getSunDiameter() * this.getSkyModel().getScale() / 2.0f;
            shinerColor = this.getSkyModel().getSunColor();
            LandscapeView landscapeView = this.landscapeView;
            rs.lib.mp.c0.e_2 sunPoint = this.tempPoint;
            occlusion = landscapeView.findShinerOcclusion(sunPoint.a, sunPoint.b, r);
        } else {
            this.getSkyModel().getMoonPointInsideStage(this.tempPoint);
            r = this.getSkyModel().getMoonDiameter() * this.getSkyModel().getScale() / 2.0f;
            // The moon always reflects as white with no occlusion.
            shinerColor = 16777215;
            occlusion = 0.0f;
        }
        YoStageModel.Wind wind = this.getStageModel().getWeather().wind;
        float speed = wind.speed.getValue();
        // A NaN or infinite weather value is ignored and the previous wind settings stay in place.
        if (!Float.isInfinite(speed) && !Float.isNaN(speed)) {
            this.setWindSpeed(wind.speed.getValue());
        }
        float direction = wind.direction.getValue();
        if (!Float.isInfinite(direction) && !Float.isNaN(direction)) {
            this.setWindDirection(wind.direction.getValue());
        }
        // The glow radius shrinks as the light source moves away from the horizon. At dy = 0 it
        // equals r, at dy = r it is sqrt(0.25)·r = 0.5r, and it is 0 once dy reaches 4/3·r.
        float fogRadius = (float)Math.sqrt(Math.max(1.0F - Math.abs(this.tempPoint.b - y) / r * 0.75F, 0.0F)) * r;
        this.setFog(this.getStageModel().air.getVisibilityM(), 5.0f);
        this.setFogColor(this.getStageModel().air.color);
        this.fogParams2[1] = fogRadius;
        this.fogParams2[2] = this.localToGlobal(new rs.lib.mp.c0.e_2(0.0f, this.getManifest().getHorizonLevel())).b;
        // Convert the horizon to GL window coordinates (origin at the bottom)
        this.fogParams2[2] = this.getRenderer().m() - this.fogParams2[2] - 1.0f;
        f_2 ambientColor = new f_2(this.getStageModel().light.getAmbientLightColor());
        f_2 airColor = new f_2(this.getStageModel().air.color);
        f_2 waterColor = new f_2(this.getManifest().getColor()).d(ambientColor).c(0.39999998F).b(airColor.c(0.24000001F));
        this.currentManifest.getColor()[0] = waterColor.a(0);
        this.currentManifest.getColor()[1] = waterColor.a(1);
        this.currentManifest.getColor()[2] = waterColor.a(2);
        this.sunParams[0] = this.tempPoint.a;
        // Flip y to GL window coordinates, the same way as the horizon above.
        this.sunParams[1] = this.getRenderer().m() - this.tempPoint.b - 1.0f;
        this.sunParams[2] = r;
        this.sunParams[3] = occlusion * clearSkyFactor;
        // Convert the 0–255 channels to 0–1 for the shader.
        this.sunColor[0] = ((float)Color.red(shinerColor)) / 255.0f;
        this.sunColor[1] = ((float)Color.green(shinerColor)) / 255.0f;
        this.sunColor[2] = ((float)Color.blue(shinerColor)) / 255.0f;
        this.sunColor[3] = clearSkyFactor;
    }

    public final void setWindSpeed(float speed) {
        // The divisor is 8^1.5 · 0.836 ≈ 18.9, so strength reaches 1 at about that speed and is
        // capped there. The cap applies only at the top, so a negative speed gives a negative
        // strength.
        float strength = Math.min(speed / ((float)Math.pow(8.0f, 1.5f) * 0.836f), 1.0f);
        float sign = Math.signum(speed);
        // Only with real reflection does wind speed set the colour alpha, reaching 1 at speed 2.5.
        if (this.getManifest().getUseRealReflection()) {
            this.currentManifest.getColor()[3] = Math.min(speed / 2.5f, 1.0f);
        }
        // Force grows with the square of speed, and multiplying by sign restores the direction
        // that squaring loses. For example, speed 10 gives 0.6125 · 100 / 80 ≈ 0.766.
        float force = 0.6125f * speed * speed * 1.0f / 80.0f;
        float signedForce = force * sign;
        this.currentManifest.setWindSpeed(this.getManifest().getWindSpeed() * signedForce * 0.25f * 1.5f);
        this.currentManifest.setLfWindSpeed(signedForce * this.getManifest().getLfWaveFrequency() * this.getManifest().getWindSpeed() * this.getManifest().getLfWindSpeed());
        this.params3[2] = this.getManifest().getLfWaveHeight() * strength;
        this.params4[0] = this.getManifest().getLfWaveChoppy() * (float)Math.sqrt((double)strength);
        float waveScale = (float)Math.sqrt((double)strength) * 1.5f;
        this.params2[2] = this.getManifest().getWaveHeight() * waveScale;
        this.params3[0] = this.getManifest().getLengthyReflections() - 0.15f * strength;
        this.currentManifest.setWaterSpeed(this.getManifest().getWaterSpeed() * (1.0f + 0.2f * strength));
        this.params3[1] = this.getManifest().getSmoothReflections() * (1.0f + (float)Math.pow((double)strength, (double)0.333f) * this.getManifest().getSmoothReflectionsMax());
        // Opacity and Fresnel F0 rise with strength but are capped at 1.
        this.params2[3] = Math.min(this.getManifest().getOpacity() * (0.9f + 0.3f * strength), 1.0f);
        this.params2[1] = Math.min(this.getManifest().getFresnelF0() + 0.1f * strength, 1.0f);
    }

    public final void setFog(float visibility, float density) {
        // Visibility is capped at 3700, and the mist coefficient is never below the one computed
        // for 7000.
        float maxVisibility = 3700.0f;
        float limitedVisibility = Math.min(visibility, maxVisibility);
        float minMistK = AirModel.computeMistK(7000);
        float mistK = AirModel.computeMistK(limitedVisibility);
        float fogK = Math.max(minMistK, mistK);
        this.fogParams[3] = fogK * density;
        // This is the visibility ratio. For example, 1850 gives 0.5, and anything at or above 3700
        // gives 1.
        this.fogParams2[3] = limitedVisibility / maxVisibility;
    }

    public final void setFogColor(int color) {
        this.fogParams[0] = ((float)Color.red(color)) / 255.0f;
        this.fogParams[1] = ((float)Color.green(color)) / 255.0f;
        this.fogParams[2] = ((float)Color.blue(color)) / 255.0f;
    }

    public final void setWindDirection(float direction) {
        // A river keeps the flow direction set in doInit and ignores weather wind direction.
        if (this.isRiver) {
            return;
        }
        e_2 dir = new e_2(0.0f, -1.0f).b(direction);
        this.windDir = dir;
        // Shift the direction sideways by half a unit toward the side given by the sign of f(),
        // then apply e().
        e_2 sideShift = new e_2(dir.f() < 0.0f ? -0.5f : 0.5f, 0.0f);
        this.windDir.a(sideShift);
        this.windDir.e();
    }

    public final void setSize(float width, float height) {
        // An unchanged size returns early and leaves the hit rect untouched.
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        rs.lib.mp.c0.f_2 hitRect = this.getHitRect();
        if (hitRect == null) {
            this.setHitRect(new rs.lib.mp.c0.f_2(0.0f, 0.0f, width, height));
            return;
        }
        hitRect.r(width);
        hitRect.q(height);
    }

    public final void loadGeoWavesAnimationData(@NotNull String path) {
        int count = this.numGeoTextures;
        int index = 0;
        while (index < count) {
            m.d.i.c.d_2[] waves = this.geoWaves;
            Context context = AndroidHost.geti().getContext();
            // This loads files anim0.png through anim63.png under the given path.
            String fileName = String.format(path + "/anim%d.png", new Object[]{index});
            waves[index] = new m.d.i.c.d_2(context, fileName, false, false, false);
            ++index;
        }
    }

    @Override
    public void doRender(@NotNull float[] transform) {
        // Seconds since timeStart. Only the difference from the previous frame drives the
        // animation, so a long gap between frames gives one large step rather than a drift.
        float elapsedSec = (float)(System.currentTimeMillis() - this.timeStart) / 1000.0f;
        float deltaSec = elapsedSec - this.lastTimeSec;
        this.lastTimeSec = elapsedSec;
        this.uvRatio.c()[0] = this.width / this.getRenderer().t();
        this.uvRatio.c()[1] = this.getRenderer().t() * this.height / (this.getRenderer().m() * this.width);
        this.rot.a(this.getManifest().getAngleZ(), this.getManifest().getAngleX(), 0.0f);
        this.time.c()[0] += this.currentManifest.getWaterSpeedLf() * deltaSec;
        this.time.c()[1] += this.currentManifest.getWaterSpeed() * deltaSec;
        // Keep only the fractional part of each time channel so it stays in [0, 1) and keeps float
        // precision over long runs. For example, 1.25 becomes 0.25 and -0.3 becomes 0.7.
        this.time.c()[0] -= (float)Math.floor((double)this.time.c()[0]);
        this.time.c()[1] -= (float)Math.floor((double)this.time.c()[1]);
        float riverSpeed = 0.0f;
        if (this.isRiver) {
            riverSpeed = 0.1f / this.getManifest().getUnitsToMeters();
        }
        this.windOffset.a(this.windDir.b(0.0f).d((this.currentManifest.getWindSpeed() + riverSpeed) * deltaSec),
                this.windDir.b(0.0f).d(deltaSec * (this.currentManifest.getLfWindSpeed() + riverSpeed)));
        // Keep the wave offsets within their repeat period
        while (this.windOffset.c()[0] > 27.0f) {
            this.windOffset.c()[0] = this.windOffset.c()[0] - 27.0f;
        }
        while (this.windOffset.c()[0] < -27.0f) {
            this.windOffset.c()[0] = this.windOffset.c()[0] + 27f;
        }
        while (this.windOffset.c()[1] > 27.0f) {
            this.windOffset.c()[1] = this.windOffset.c()[1] - 27.0f;
        }
        while (this.windOffset.c()[1] < -27.0f) {
            this.windOffset.c()[1] = this.windOffset.c()[1] + 27f;
        }
        while (this.windOffset.c()[2] > 1.0f) {
            this.windOffset.c()[2] = this.windOffset.c()[2] - 1.0f;
        }
        while (this.windOffset.c()[2] < -1.0f) {
            this.windOffset.c()[2] = this.windOffset.c()[2] + 1.0f;
        }
        while (this.windOffset.c()[3] > 1.0f) {
            this.windOffset.c()[3] = this.windOffset.c()[3] - 1.0f;
        }
        while (this.windOffset.c()[3] < -1.0f) {
            this.windOffset.c()[3] = this.windOffset.c()[3] + 1.0f;
        }
        // There are 128 frame steps per unit of time.f(), taken modulo the 64 geo textures. For
        // example, frame 130.4 gives index 2, next index 3 and fraction 0.4, which the shader uses
        // as geo_frame_time to blend the two frames.
        float frame = this.time.f() * 128.0f;
        int frameIndex = ((int)((float)Math.floor((double)frame))) % this.numGeoTextures;
        int nextFrameIndex = (frameIndex + 1) % this.numGeoTextures;
        float frameFraction = frame - (float)Math.floor((double)frame);
        // The inverse of the layer's half width multiplied by the x scale of the transform. The
        // touch and texture-rectangle values below are derived from it.
        float scale = 1.0f / (this.width * 0.5f * transform[0]);
        float translateX = transform[12];
        float rx = ((-translateX - 1.0f) / (2.0f / scale - 2.0f) * 2.0f - 1.0f) * (1.0f - scale) * 0.5f;
        float offsetY = transform[13] * 0.5f + 0.5f - this.uvRatio.c()[1] / scale;
        // Work on a copy so that zeroing the low-frequency wave height for this frame never
        // overwrites the stored params3 that setWindSpeed maintains.
        float[] frameParams3 = (float[])this.params3.clone();
        m.d.i.c.d_2 firstWave = this.geoWaves[0];
        // If the first geo texture is absent, the geo waves are treated as not loaded and the
        // low-frequency wave height is sent as zero.
        if (firstWave == null) {
            frameParams3[2] = 0.0f;
        }
        this.shader.a();
        this.shader.h("uMVMatrix", transform, 1);
        this.shader.i("resolution", new float[]{this.getRenderer().t(), this.getRenderer().m()}, 1);
        this.shader.j("touch", new float[]{rx, -scale * offsetY, scale}, 1);
        this.shader.i("uv_ratio", this.uvRatio.c(), 1);
        this.shader.k("params", this.params, 1);
        this.shader.k("params2", this.params2, 1);
        this.shader.k("params3", frameParams3, 1);
        this.shader.k("params4", this.params4, 1);
        this.shader.k("color", this.currentManifest.getColor(), 1);
        this.shader.g("rotation", this.rot.b(), 1);
        this.shader.k("offset", this.windOffset.c(), 1);
        this.shader.k("fog_params", this.fogParams, 1);
        this.shader.k("fog_params2", this.fogParams2, 1);
        this.shader.k("sun_params", this.sunParams, 1);
        this.shader.k("sun_color", this.sunColor, 1);
        this.shader.i("time", this.time.c(), 1);
        this.shader.f("geo_frame_time", frameFraction);
        this.landscapeDisplayTexture.setMipMapGenerated(false);
        this.bindBaseTexture(this.landscapeDisplayTexture, 2, 0);
        BaseTexture maskTexture = this.waterMaskTexture;
        if (maskTexture != null) {
            this.bindBaseTexture(maskTexture, 1, 1);
        }
        this.ripple.a(2);
        m.d.i.c.d_2 wave = this.geoWaves[frameIndex];
        // A missing frame texture is simply not bound, so rendering continues without it.
        if (wave != null) {
            wave.a(3);
        }
        if ((wave = this.geoWaves[nextFrameIndex]) != null) {
            wave.a(4);
        }
        g_2 bounds = new g_2(0.0f, 0.0f, 1.0f, this.uvRatio.c()[1] / scale);
        g_2 shift = new g_2(bounds.b(0) + (bounds.b(2) - bounds.b(0)) * this.getManifest().getMaskAabb().j(), bounds.b(1) + (bounds.b(3) - bounds.b(1)) * (1.0f - this.getManifest().getMaskAabb().k()) + offsetY, bounds.b(0) + (bounds.b(2) - bounds.b(0)) * this.getManifest().getMaskAabb().h(), bounds.b(1) + (bounds.b(3) - bounds.b(1)) * (1.0f - this.getManifest().getMaskAabb().f()) + offsetY);
        // Map the texture rectangle to clip space
        g_2 shift2 = shift.e(2.0f).d(1.0f);
        // These are GL_BLEND and the standard source-alpha, one-minus-source-alpha blend, so the
        // water composites over the landscape by its alpha.
        GLES20.glEnable((int)3042);
        GLES20.glBlendFunc((int)770, (int)771);
        rs.lib.mp.c0.f_2 vertexRect = new rs.lib.mp.c0.f_2(shift2.b(0), shift2.b(1), shift2.b(2) - shift2.b(0), shift2.b(3) - shift2.b(1));
        rs.lib.mp.c0.f_2 textureRect = new rs.lib.mp.c0.f_2(shift.b(0), shift.b(1), shift.b(2) - shift.b(0), shift.b(3) - shift.b(1));
        this.quad.a(vertexRect, textureRect);
    }

    @Override
    protected void doMotion(@NotNull rs.lib.mp.c0.g_2 event) {
        this.tempPoint.a(event.g(), event.i());
        rs.lib.mp.c0.e_2 point = this.tempPoint;
        point = this.globalToLocal(point, point);
        event.d = true;
        Logger.log("WaterLayer.doMotion(), action=" + event.b() + ", x=" + point.a + ", y=" + point.b);
    }

    public void doInit() {
        LandPart landPart = this.landscapeView.land;
        if (landPart != null) {
            WaterManifest wm = this.getManifest();
            // The projection must be computed before the camera and angle values are copied into
            // params below.
            wm.computeProjection(landPart.getHeight());
        } else {
            throw new IllegalStateException("Required value was null.".toString());
        }

        // NO_MASK must be added before the clone and before the shader is built from these defs.
        if (this.waterMaskTexture == null) {
            this.getManifest().getDefs().add("NO_MASK");
        }
        this.currentManifest = this.getManifest().clone();
        this.params = new float[]{this.getManifest().getCamY(), this.getManifest().getAngleX(), this.getManifest().getAngleZ(), this.getManifest().getBiasY()};
        this.params2 = new float[]{this.getManifest().getDirZ(), this.getManifest().getFresnelF0(), this.getManifest().getWaveHeight(), this.getManifest().getOpacity()};
        this.params3 = new float[]{this.getManifest().getLengthyReflections(), this.getManifest().getSmoothReflections(), 0.0f, this.getManifest().getLfWaveFrequency()};
        this.params4 = new float[]{this.getManifest().getLfWaveChoppy(), this.getManifest().getReflectionPercent(), 0.0f, 0.0f};
        this.fogParams2 = new float[]{this.getManifest().getUnitsToMeters(), 0.0f, 0.0f, 1.0f};
        this.windOffset = new g_2(0.0f, 0.0f, 0.0f, 0.0f);
        this.time = new e_2(0.0f, 0.0f);
        float flowDirection = this.getManifest().getFlowDirection();
        // A NaN flow direction marks open water; any other value makes the layer a river moving in
        // that direction.
        if (!Float.isNaN((float)flowDirection)) {
            this.isRiver = true;
            this.windDir = new e_2(0.0f, -1.0f).b(-this.getManifest().getFlowDirection());
        }
        // These calls write into params2–params4 and fogParams2, so they must run after those
        // arrays are created above.
        this.setWindSpeed(1.0f);
        this.setFog(50000.0F, 5.0f);
        AndroidHost glContext = AndroidHost.geti();
        this.shader = new c_2(glContext.getContext(), "water/shaders/water.glsl", this.getManifest().getDefs());
        this.quad = new b_2();
        this.ripple = new m.d.i.c.d_2(glContext.getContext(), this.getManifest().getNormals(), true, true, false);
        this.loadGeoWavesAnimationData("water/textures/anim");
        // reflectSky also calls setWindSpeed and setFog, so the live weather replaces these
        // initial values.
        this.reflectSky();
        // Set last so that the first frame measures time from the end of initialisation and
        // lastTimeSec starts at zero.
        this.timeStart = System.currentTimeMillis();
        this.lastTimeSec = 0.0f;
    }

    protected void doStageAdded() {
        this.getSkyModel().onChange.add(new SkyChangeReference(this));
        this.landscapeView.getLandscape().onPlayChange.add(new LandscapePlayChangeReference(this));
        this.reflectSky();
    }

    protected void doStageRemoved() {
        this.getSkyModel().onChange.remove(new SkyChangeReference(this));
        this.landscapeView.getLandscape().onPlayChange.remove(new LandscapePlayChangeReference(this));
    }

    protected void doDispose() {
        int index = 0;
        // The shader and textures exist only after GL initialisation, so they are released only in
        // that case. Null geo textures are skipped.
        if (this.isGlInitialized()) {
            this.shader.e();
            this.ripple.e();
            int count = this.numGeoTextures;
            while (index < count) {
                m.d.i.c.d_2 wave = this.geoWaves[index++];
                if (wave == null) continue;
                wave.e();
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
