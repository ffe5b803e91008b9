/*
 * Produces a fluctuating wind speed for the stage. It listens to one stage model, and when the
 * whole model or its weather changes, it retunes a DynamicWindSpeedGenerator. The new settings are
 * a base speed, a gust radius and an interpolation range, all derived from the model's wind. Each
 * generator change is re-dispatched through onChange, and getSpeed reads the current generated
 * value. dispose unsubscribes from both the generator and the model.
 */
package yo.lib.gl.stage.util;

import lib.android.Logger;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class DynamicWindModel {
	private EventListener onStageModelChange = new EventListener<Event>() {
		public void onEvent(Event event) {
            DataEvent dataEvent = (DataEvent)event;
            // Events that arrive after the model is detached are ignored.
            if (myStageModel == null) {
                return;
            }
            YoStageModelDelta delta = (YoStageModelDelta)dataEvent.data;
            if (delta.all || delta.weather) {
                update();
            }

		}
	};

	private EventListener onWindGeneratorChange = new EventListener<Event>() {
		public void onEvent(Event event) {
			onChange.dispatch(null);
		}
	};
	private YoStageModel myStageModel;

	public Signal onChange = new Signal<>();

	private DynamicWindSpeedGenerator myGenerator;

	public DynamicWindModel() {
		myGenerator = new DynamicWindSpeedGenerator();
		myGenerator.setFps(5);
		myGenerator.onChange.add(onWindGeneratorChange);
	}

    private void update() {
        YoStageModel model = myStageModel;
        if (model == null) {
            return;
        }
        // NaN speeds count as zero, so the generator is never fed NaN.
        float baseMps = model.getWindSpeed2d();
        if (Float.isNaN(baseMps)) {
            baseMps = 0;
        }
        float reportedWindMps = model.momentModel.weather.wind.speed.getValue();
        if (Float.isNaN(reportedWindMps)) {
            reportedWindMps = 0;
        }

        // Gust radius: the excess of the reported wind over the base speed, else 20% of the base speed
        float radius = Math.abs(0.20f * baseMps);
        if (Math.abs(reportedWindMps) > Math.abs(baseMps)) {
            radius = Math.abs(reportedWindMps) - Math.abs(baseMps);
        }
        float inputWindAmplitude = 1;
        // With amplitude 1, the range runs from 0 to |base|; a base of -4 gives 0 to 4.
        float futureDelta = Math.abs(baseMps / inputWindAmplitude);
        float minFuture = 0 * futureDelta;
        float maxFuture = futureDelta;
        DynamicWindSpeedGenerator.SimpleInterpolationFunctor function = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(minFuture, maxFuture);

        myGenerator.setRadius(radius);
        myGenerator.setInterpolationFunctor(function);
		myGenerator.setBaseValue(baseMps);
	}

	public void dispose() {
		// A second call only logs a warning and returns.
		if (myGenerator == null) {
            Logger.warning("DynamicWindModel.dispose(), myGenerator is null, skipped");
            return;
        }
        myGenerator.onChange.remove(onWindGeneratorChange);
		myGenerator.dispose();
		myGenerator = null;

		if (myStageModel == null) return;
		myStageModel.onChange.remove(onStageModelChange);
		myStageModel = null;
	}

	public boolean getPlay() {
		return myGenerator.isPlay();
	}

	public float getSpeed() {
        return myGenerator.getValue();
	}

	public void setPlay(boolean value) {
		myGenerator.setPlay(value);
	}

	public void setStageModel(YoStageModel stageModel) {
		// A second non-null model is refused with a warning; to switch models, pass null first.
		if (myStageModel != null && stageModel != null) {
            Logger.warning("DynamicWindModel, stageModel is already set");
            return;
        }
		if (myStageModel == stageModel) return;
		if (myStageModel != null) {
			myStageModel.onChange.remove(onStageModelChange);
		}
		myStageModel = stageModel;
		if (myStageModel != null) {
			myStageModel.onChange.add(onStageModelChange);
		}
		// Detaching stops here; attaching runs update at once, so the generator reflects the new
		// model without waiting for a change event.
		if (stageModel == null) return;
		update();
	}
}
