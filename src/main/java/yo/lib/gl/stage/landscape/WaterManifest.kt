/*
 * Holds the settings for one water surface, filled from a JSON landscape description and from the
 * view size. readJson reads the camera and reflection values and turns the color code into RGBA.
 * It adds the USE_REAL_REFLECTION define when reflections are partial, and applies a fixed preset
 * of wave, speed and texture values for the near, far or ocean type. computeProjection derives
 * dirZ and angleX from the field of view and horizon, and rescales biasY by the view height. clone
 * returns a copy with its own color array, mask rectangle and defs list.
 */
package yo.lib.gl.stage.landscape

import android.graphics.Color

import core.android.util.ColorUtil

import kotlin.math.atan
import kotlin.math.tan
import kotlinx.serialization.json.JsonObject

import lib.android.Logger

import rs.lib.mp.display.Rectangle
import rs.lib.mp.json.JsonUtil

class WaterManifest {
    var camY = 0f
    lateinit var color: FloatArray
    var opacity = 0f
    var fresnelF0 = 0f
    var biasY = 0f
    var waveHeight = 0f
    var waterSpeed = 0f
    var waterSpeedLf = 0.07f
    var lengthyReflections = 0f
    var smoothReflections = 0f
    var smoothReflectionsMax = 0f
    var lfWaveHeight = 0.1f
    var lfWaveFrequency = 0.1f
    var lfWaveChoppy = 0.25f
    var lfWindSpeed = 0f
    var windSpeed = 0f
    var normals: String = "textures/normal0.png"
    var unitsToMeters = 1f
    var fov = 90f
    var angleX = 0f
    var horizonLevel = 0.5f
    var angleZ = 0f
    var dirZ = 0f
    /**
     * Stays NaN when the JSON has no flowDirectionDegrees value.
     */
    var flowDirection = Float.NaN
    var reflectionPercent = 1f
    var useRealReflection = false
    var maskAabb = Rectangle(0f, 0f, 1f, 1f)
    var defs: MutableList<String> = ArrayList()

    fun clone(): WaterManifest {
        val result = WaterManifest()
        result.normals = normals
        result.angleX = angleX
        result.angleZ = angleZ
        result.camY = camY
        result.biasY = biasY
        result.dirZ = dirZ
        result.fresnelF0 = fresnelF0
        result.opacity = opacity
        result.waveHeight = waveHeight
        result.lengthyReflections = lengthyReflections
        result.smoothReflections = smoothReflections
        result.smoothReflectionsMax = smoothReflectionsMax
        result.waterSpeed = waterSpeed
        result.waterSpeedLf = waterSpeedLf
        result.lfWaveHeight = lfWaveHeight
        result.lfWaveFrequency = lfWaveFrequency
        result.lfWaveChoppy = lfWaveChoppy
        result.lfWindSpeed = lfWindSpeed
        result.windSpeed = windSpeed
        result.unitsToMeters = unitsToMeters
        // color must already be set, since reading an unset lateinit throws; the color array, mask
        // and defs are copied, so later edits to the clone leave this object unchanged.
        result.color = color.clone()
        result.maskAabb.copyFrom(maskAabb)
        result.defs = ArrayList(defs)
        return result
    }

    fun computeProjection(height: Int) {
        // dirZ is the cotangent of half the field of view: fov 90 gives 45°, tan 1, dirZ 1.
        val fieldOfViewRadians = Math.toRadians(0.5 * this.fov.toDouble()).toFloat()
        val cotangent = 1 / tan(fieldOfViewRadians)
        dirZ = cotangent
        // horizonLevel/height is mapped from 0..1 to -1..1; e.g. horizonLevel 150 and height 600
        // give 0.5 - 1 = -0.5, with dirZ 1, so angleX = -atan(-0.5) ≈ 26.57°, while horizonLevel
        // 300 gives 0 and angleX 0.
        val horizon = (horizonLevel / height * 2 - 1) / cotangent
        angleX = Math.toDegrees((-atan(horizon)).toDouble()).toFloat()
        // biasY is divided in place, so each call divides whatever value the previous call left.
        biasY /= height.toFloat()
    }

    fun readJson(json: JsonObject) {
        var type = JsonUtil.getString(json, "type") as String
        fov = JsonUtil.getFloat(json, "cameraFieldOfViewDegrees", 90f)
        horizonLevel = JsonUtil.getFloat(json, "horizonLevel", 0.5f)
        camY = JsonUtil.getFloat(json, "cameraAltitudeMeters", 2f)
        biasY = JsonUtil.getFloat(json, "reflectionShift", 0f)
        flowDirection = JsonUtil.getFloat(json, "flowDirectionDegrees", Float.NaN)
        reflectionPercent = JsonUtil.getFloat(json, "reflectionPercent", 1f)
        // A percent of 0.999999 or more counts as full reflection, and no define is added.
        useRealReflection = reflectionPercent < 0.999999f
        if (useRealReflection) {
            defs.add("USE_REAL_REFLECTION")
        }
        val colorCode = JsonUtil.getString(json, "color")
        val color = ColorUtil.parse(colorCode as String, 0)
        // Channels become 0..1 with alpha fixed at 1; e.g. 0xFF8000 gives (1, 0.502, 0, 1).
        this.color = floatArrayOf(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f)

        if (type == "near") {
            fresnelF0 = 0f
            opacity = 0.5f
            waveHeight = 0.05f
            lengthyReflections = 1f
            smoothReflections = 1.5f
            smoothReflectionsMax = 0.5f
            waterSpeed = 0.008f
            lfWaveHeight = 0.4f
            lfWaveFrequency = 0.07f
            lfWaveChoppy = 0.4f
            lfWindSpeed = 0.7f
            waterSpeedLf = 0.07f
            windSpeed = 1f
            // dirZ is only set by computeProjection; before that runs it is 0 and normal0 is
            // picked. Above 2.999 means half the fov is under about 18.4°, i.e. a fov below about
            // 36.9°.
            if (dirZ > 2.999f) {
                normals = "water/textures/normal02.png"
            } else {
                normals = "water/textures/normal0.png"
            }
            unitsToMeters = 2.5f
            // Converts the camera altitude to scene units: the default 2 m gives 0.8.
            camY /= unitsToMeters
        } else if (type == "far") {
            normals = "water/textures/normal1.png"
            fresnelF0 = 0.2f
            opacity = 0.8f
            waveHeight = 0.13f
            lengthyReflections = 1f
            smoothReflections = 1f
            smoothReflectionsMax = 4f
            waterSpeed = 0.005f
            lfWaveHeight = 0.4f
            lfWaveFrequency = 0.07f
            lfWaveChoppy = 0.59f
            lfWindSpeed = 0.9f
            waterSpeedLf = 0.07f
            windSpeed = 0.5f
            unitsToMeters = 7.5f
            camY /= unitsToMeters
        } else if (type == "ocean") {
            normals = "water/textures/normal11.png"
            fresnelF0 = 0.1f
            opacity = 0.85f
            waveHeight = 0.24f
            lengthyReflections = 1f
            smoothReflections = 1f
            smoothReflectionsMax = 4f
            waterSpeed = 0.005f
            lfWaveHeight = 0.65f
            lfWaveFrequency = 0.15f
            lfWaveChoppy = 0.4f
            lfWindSpeed = 0.9f
            waterSpeedLf = 0.07f
            windSpeed = 0.5f
            unitsToMeters = 7.5f
            camY /= unitsToMeters
        } else {
            // An unknown type leaves the preset fields as they were and camY in meters.
            Logger.warning("Unknown water type: $type")
        }
    }
}
