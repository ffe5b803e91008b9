/*
 * Builds a landscape scene on a Robolectric stage and prints what its parts compute, with no
 * assertions: a view from manifest JSON with near water, a house whose body and snow sprites a
 * StaticObjectPart drives, the sun and a DynamicWindModel. After five frames 400 ms apart it
 * prints the water shader's uniforms, the sun's sizes and pivots, a tap, the house before and
 * after winter, and the wind speeds; then it loads one app-data texture from the stub server and
 * prints its size and usage expiry.
 */
package yo.app.start

import android.os.Looper
import android.view.MotionEvent
import core.android.texture.BaseTexture
import core.android.texture.Renderer
import core.android.texture.Sprite
import java.time.Duration
import java.util.Date
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.gl.atlas.TextureAtlas
import rs.lib.gl.render.Shader
import rs.lib.mp.display.Container
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.Stage
import rs.lib.mp.display.TouchEvent
import rs.lib.mp.event.DataEvent
import stub.StubServer
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta
import yo.lib.gl.stage.sky.model.SkyModel
import yo.lib.gl.stage.sky.space.Sun
import yo.lib.gl.stage.util.AppdataBaseTexture
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.model.repository.YoRepository
import yo.lib.mp.model.location.Season

/**
 * The GL engine's part for the landscape drawing parts: a stage with a landscape view, its water, sun,
 * a tappable house and the wind, a few frames, a tap, winter; prints what the parts computed. Then one
 * app-data texture from the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeExample {
    /**
     * Near water with camera altitude and field of view given, at the same horizon of 600 as the
     * landscape.
     */
    private val manifestJson = """{"height": 1000, "horizonLevel": 600, "water": {"type": "near", "color": "#3a6f8f",
        "horizonLevel": 600, "cameraAltitudeMeters": 2, "cameraFieldOfViewDegrees": 60}}"""

    /**
     * Prints a float array with four decimals each; a null array throws.
     */
    private fun f(a: FloatArray?) = a!!.joinToString(", ", "[", "]") { "%.4f".format(it) }

    @Test
    fun run() {
        val model = YoStageModel()
        model.weather.wind.speed.value = 10f
        model.weather.wind.direction.value = 90f
        // The weather wind of 10 is the reported speed and the 2D speed of 6 the base, which
        // DynamicWindModel fluctuates around.
        model.windSpeed2d = 6f
        model.weather.clouds.cover = 0.5f
        model.air.visibilityM = 1850f
        model.air.color = 0xc0c8d0
        model.light.ambientLightColor = 0xffe0c0
        model.materialColors["ground"] = 0x806040
        model.materialColors["snow"] = 0xf0f4ff
        val sky = SkyModel(model)
        // The sun sits 5 px off the horizon line at 600.
        sky.sunPoint.set(400f, 595f)

        val manifest = LandscapeManifest()
        manifest.readJson(Json.parseToJsonElement(manifestJson).jsonObject)
        val view = LandscapeView(LandscapeInfo("example", manifest), sky)
        val stage = Stage(Renderer(800f, 1000f))
        // Body and snow both use the "house" region; "moon_back" and "crown" are the regions the
        // Sun takes.
        val atlas = TextureAtlas(null, mapOf("moon_back" to Rectangle(0f, 0f, 64f, 64f), "crown" to Rectangle(64f, 0f, 128f, 96f),
            "house" to Rectangle(0f, 64f, 100f, 80f)))
        val house = Container()
        house.name = "house"
        house.addChild(Sprite(atlas.getTexture("house")).apply { name = "body" })
        house.addChild(Sprite(atlas.getTexture("house")).apply { name = "snow" })
        view.addChild(house)
        stage.addChild(view)
        view.addPart(LandPart())
        val part = StaticObjectPart("house", 300f)
        part.interactive = true
        // The hit rectangle covers the 100×80 house sprite, so the tap at 20, 30 falls inside it.
        part.hitRect = Rectangle(0f, 0f, 100f, 80f)
        part.snowInWinter = true
        part.onTap.add { e: TouchEvent? -> println("tap passed on at ${e!!.x}, ${e.y}") }
        view.addPart(part)
        val water = WaterLayer(view, null, BaseTexture(stage.getRenderer().textureManager))
        water.setSize(800f, 1000f)
        view.addChild(water)
        val sun = Sun(atlas)
        view.addChild(sun)
        val wind = DynamicWindModel()
        wind.setStageModel(model)
        wind.setPlay(true)

        val speeds = ArrayList<String>()
        // Each round renders a frame and then advances the main looper 400 ms, so the wind model
        // ticks between samples.
        repeat(5) {
            stage.renderFrame()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            speeds.add("%.2f".format(wind.speed))
        }
        // The uniforms printed are those of the last shader used in the final frame.
        val shader = Shader.current!!
        println("water: type near, defs ${shader.defs}, river ${water.isRiver}")
        for (name in listOf("color", "params", "params2", "params3", "params4", "fog_params", "fog_params2", "sun_params", "sun_color")) {
            println("water $name = ${f(shader.uniforms[name])}")
        }
        println("sun body ${sun.body.width}x${sun.body.height} pivot ${sun.body.pivotX}, ${sun.body.pivotY}; " +
            "crown ${sun.crown.width}x${sun.crown.height} pivot ${sun.crown.pivotX}, ${sun.crown.pivotY}")

        house.dispatchMotion(TouchEvent(MotionEvent.ACTION_DOWN, 20f, 30f))
        house.dispatchMotion(TouchEvent(MotionEvent.ACTION_UP, 20f, 30f))
        val snow = house.getChildByNameOrNull("snow")!!
        val body = house.getChildByNameOrNull("body")!!
        println("summer: snow visible ${snow.visible}, body colour transform ${f(body.colorTransform)}")
        model.day.seasonId = Season.WINTER
        // A delta with all set makes the parts apply the winter season, so the second line can
        // differ from the summer one.
        model.onChange.dispatch(DataEvent(YoStageModelDelta().apply { all = true }))
        println("winter: snow visible ${snow.visible}, snow colour transform ${f(snow.colorTransform)}, body ${f(body.colorTransform)}")
        println("wind: weather 10 m/s, along the screen 6 m/s; dynamic speeds $speeds")
        wind.dispose()

        val server = StubServer.start()
        val path = "textures/placeholder.png"
        val texture = AppdataBaseTexture(stage, path)
        val task = texture.load()
        val looper = shadowOf(Looper.getMainLooper())
        // Loops until the load task stops and the usage expiry is written; unlike the tests'
        // waitFor, this loop has no time limit.
        while (task.isRunning || YoRepository.appDataRepository.getFileExpiry(path) == 0L) {
            Thread.sleep(10)
            looper.idle()
        }
        println("app-data texture $path: ${if (task.isSuccess) "${texture.width}x${texture.height} from ${texture.path}" else task.getError()}, " +
            "usage marked until ${Date(YoRepository.appDataRepository.getFileExpiry(path))}")
        server.stop()
    }
}
