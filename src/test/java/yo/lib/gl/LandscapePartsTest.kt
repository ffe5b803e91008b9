/*
 * Checks landscape drawing parts on a Robolectric stage: the water layer's shader uniforms derived
 * from colour, wind, fog and the sun, WaterManifest presets by water type, a StaticObjectPart
 * passing taps on and showing snow in winter, and the Sun's pivots. Model, sky and stage are
 * fields, so each test starts from new ones; view() reads a manifest with the given water JSON
 * into a LandscapeView and adds it to the stage.
 */
package yo.lib.gl

import android.view.MotionEvent
import core.android.texture.BaseTexture
import core.android.texture.Renderer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.gl.atlas.TextureAtlas
import rs.lib.gl.render.Shader
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.Stage
import rs.lib.mp.display.TouchEvent
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.WaterManifest
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.stage.sky.model.SkyModel
import yo.lib.gl.stage.sky.space.Sun
import yo.lib.mp.model.location.Season

@RunWith(RobolectricTestRunner::class)
class LandscapePartsTest {
    private val model = YoStageModel()
    private val sky = SkyModel(model)
    private val stage = Stage(Renderer(800f, 1000f))

    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    private fun view(water: String): LandscapeView {
        val manifest = LandscapeManifest()
        manifest.readJson(json("""{"height": 1000, "horizonLevel": 600, "water": $water}"""))
        return LandscapeView(LandscapeInfo("test", manifest), sky).also { stage.addChild(it) }
    }

    @Test
    fun waterReflectsSkyWindAndFog() {
        model.weather.wind.speed.value = 10f
        model.air.visibilityM = 1850f
        sky.sunPoint.set(400f, 600f)
        val view = view("""{"type": "near", "color": "#336699", "horizonLevel": 600}""")
        view.addPart(LandPart())
        // The layer is built over the view with an empty texture and rendered once, so its shader
        // is the current one when the uniforms are read.
        val water = WaterLayer(view, null, BaseTexture(stage.getRenderer().textureManager))
        view.addChild(water)
        stage.renderFrame()
        val shader = Shader.current!!
        assertEquals(listOf("NO_MASK"), shader.defs)
        // colour x white light x 0.4 + white air x 0.24
        assertArrayEquals(floatArrayOf(0.32f, 0.4f, 0.48f, 1f), shader.uniforms["color"], 1e-4f)
        // wave height 0.05 x sqrt(10 / 18.92) x 1.5
        assertEquals(0.05453f, shader.uniforms["params2"]!![2], 1e-4f)
        // Fog density: 3.912 / 1850 m visibility × 5 ≈ 0.01057.
        assertEquals(3.912f / 1850 * 5, shader.uniforms["fog_params"]!![3], 1e-6f)
        // the sun on the horizon: half hidden, y flipped to GL
        assertArrayEquals(floatArrayOf(400f, 399f, 20f, 0.5f), shader.uniforms["sun_params"], 1e-4f)

        model.weather.wind.speed.value = 0f
        // The sky's onChange is dispatched after the wind change; in the next frame the wave
        // height is 0, since it scales with the square root of the speed.
        sky.onChange.dispatch(DeltaEvent(null))
        stage.renderFrame()
        assertEquals(0f, Shader.current!!.uniforms["params2"]!![2])

        // off the stage, the layer no longer follows the landscape's play
        water.attachStage(null)
        // No assertion follows, so this only checks that setting play after detaching completes.
        view.landscape.isPlay = true
    }

    @Test
    fun readJsonPresetsByType() {
        // Per type: normal map path, camY and opacity; only "lake" takes its camY from
        // cameraAltitudeMeters (15) and gets opacity 0, while near, far and ocean keep their own
        // camY.
        val expected = mapOf("near" to listOf("water/textures/normal0.png", 6f, 0.5f), "far" to listOf("water/textures/normal1.png", 2f, 0.8f),
            "ocean" to listOf("water/textures/normal11.png", 2f, 0.85f), "lake" to listOf("textures/normal0.png", 15f, 0f))
        for ((type, values) in expected) {
            val water = WaterManifest()
            water.readJson(json("""{"type": "$type", "color": "#ff0000", "cameraAltitudeMeters": 15}"""))
            assertEquals(type, values, listOf(water.normals, water.camY, water.opacity))
            // "#ff0000" is read as RGBA floats 1, 0, 0, 1.
            assertArrayEquals(floatArrayOf(1f, 0f, 0f, 1f), water.color, 0f)
        }
    }

    @Test
    fun staticObjectPassesTapsAndShowsSnowInWinter() {
        // Ground grey 0x808080 has red 128, which the winter body transform checks as 128/255.
        model.materialColors["ground"] = 0x808080
        val view = view("null")
        val house = Container()
        house.name = "house"
        house.addChild(DisplayObject().apply { name = "body" })
        house.addChild(DisplayObject().apply { name = "snow" })
        view.addChild(house)
        val part = StaticObjectPart("house", Float.NaN)
        part.interactive = true
        part.snowInWinter = true
        val taps = ArrayList<TouchEvent>()
        part.onTap.add { e: TouchEvent? -> taps.add(e!!) }
        view.addPart(part)
        // A down and an up at the same point inside the house give one tap, passed on to onTap.
        house.dispatchMotion(TouchEvent(MotionEvent.ACTION_DOWN, 5f, 5f))
        house.dispatchMotion(TouchEvent(MotionEvent.ACTION_UP, 5f, 5f))
        assertEquals(1, taps.size)
        val snow = house.getChildByNameOrNull("snow")!!
        assertFalse(snow.visible)

        model.day.seasonId = Season.WINTER
        // The winter season shows only after this delta with light set is dispatched through the
        // model.
        model.onChange.dispatch(DataEvent(YoStageModelDelta().apply { light = true }))
        assertTrue(snow.visible)
        // Snow gets a plain white transform, while the body is tinted by the ground colour, red
        // 0x80 = 128, so 128/255.
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 0f, 0f, 0f), snow.colorTransform, 0f)
        assertEquals(128 / 255f, house.getChildByNameOrNull("body")!!.colorTransform!![0], 0f)
    }

    @Test
    fun sunCentresBodyAndCrown() {
        // The body comes from the 64×32 "moon_back" region and the crown from the 100×80 one; each
        // pivot is its centre, 32, 16 and 50, 40.
        val sun = Sun(TextureAtlas(null, mapOf("moon_back" to Rectangle(0f, 0f, 64f, 32f), "crown" to Rectangle(64f, 0f, 100f, 80f))))
        assertEquals(listOf(sun.body, sun.crown), sun.children)
        assertEquals(listOf(32f, 16f, 50f, 40f), listOf(sun.body.pivotX, sun.body.pivotY, sun.crown.pivotX, sun.crown.pivotY))
    }
}
