/*
 * Works on PenSample lists in which a velocity of zero marks a key sample that starts a segment,
 * and each segment runs to the next key. downscaleFrames resamples each segment to about one
 * sample per 20 time units and rescales pressure and tilt. fillFrameGaps rewrites the timestamps
 * inside each segment to be evenly spaced. estimateFrameRate measures samples per second over a
 * long enough segment and snaps the result to common rates. Samples before the first key are
 * dropped by downscaleFrames and ignored by the other two.
 */
package app.imageutil;

import android.util.Size;

import java.util.ArrayList;
import java.util.List;

import ixvinex.PenSample;

public abstract class FrameUtils {
    /**
     * Builds a new list of new samples and leaves the input untouched; null or empty input gives
     * an empty list. Output timestamps become consecutive indices 0, 1, 2, and kept non-key
     * samples get velocity 1024.
     */
    public static List<PenSample> downscaleFrames(List<PenSample> frames, Size size){
        List<PenSample> tempSamples = new ArrayList<>();
        List<PenSample> localFrames = frames;
        if (localFrames != null && !localFrames.isEmpty()) {
            List<Integer> keypoints = new ArrayList<>();
            List<PenSample> scaledFrames = localFrames;
            for (int i = 0; i < scaledFrames.size(); i++) {
                if (scaledFrames.get(i).getVelocity() == 0) {
                    keypoints.add( i );
                }
            }
            //scale and resample
            int localFrameIndex = 0;
            for (int i = 0; i < keypoints.size(); i++) {
                int index = keypoints.get( i );
                PenSample current = scaledFrames.get(index);
                PenSample kframe = scaleSample(current, size);
                kframe.setTimestamp(localFrameIndex ++); //start frame
                tempSamples.add(kframe);
                int nextKeypoint;
                if (i == (keypoints.size() - 1)) {
                    nextKeypoint = scaledFrames.size();
                } else {
                    nextKeypoint = keypoints.get( i + 1 );
                }
                int frameSkip  = 1;
                for (int  j = index + 1; j < nextKeypoint; j ++) {
                    PenSample sample = scaledFrames.get( j );
                    // A sample is kept once it lies at least 20 × frameSkip after the key sample,
                    // and frameSkip rises only when one is kept. With a key at 0 and samples at
                    // 10, 20, 35, 41 and 60, the samples at 20, 41 and 60 are kept.
                    if (sample.getTimestamp()  - current.getTimestamp() >= 20.0F  * frameSkip) {
                        sample  = scaleSample(sample, size);
                        sample.setTimestamp(localFrameIndex ++);
                        sample.setVelocity((short) (1024));
                        tempSamples.add( sample );
                        frameSkip++;
                    }
                }
            }

        }
        return tempSamples;
    }

    /**
     * Spaces timestamps evenly from start to end and carries the fractional remainder so the steps
     * add up to the exact span. Start 0 and end 10 over 4 steps gives stepSize 2.5, steps 2, 3, 2,
     * 3 and times 2, 5, 7, 10. Each time builds on the already rewritten previous sample, so the
     * loop must run in ascending order. When start equals end the loop does not run.
     */
    private static void interpolateFrameTimes(List<PenSample> frames, int startIndex, int endIndex) {
        PenSample start = frames.get( startIndex );
        PenSample end = frames.get( endIndex );
        int  stepCount = endIndex - startIndex;
        float stepSize = ((float) end.getTimestamp()  - start.getTimestamp()) / stepCount;
        float  errorSumOverStepSize = 0;
        for (int i = (startIndex + 1); i <= endIndex; i ++) {
            PenSample currentFrame = frames.get( i );
            int cummulativeTime =  frames.get( i - 1 ).getTimestamp();
            double thresholdVal = Math.floor( stepSize );
            errorSumOverStepSize = (float) (errorSumOverStepSize + stepSize - thresholdVal);
            //Round to upper frame if error is to high
            int finalStep;
            if (errorSumOverStepSize >= 1) {
                finalStep = ((int) Math.floor( stepSize  )) +  1;
                errorSumOverStepSize -= 1;
            } else {
                finalStep = ((int) Math.floor( stepSize  ));
            }
            int newFrameTime = cummulativeTime + finalStep;
            currentFrame.setTimestamp( newFrameTime );
        }
    }

    public static void fillFrameGaps(List<PenSample> scaledFrames) {
        if (scaledFrames.size() == 1) {//a single sample gets a second one as end point
            PenSample sample = scaledFrames.get( 0 );
            PenSample newSample = new PenSample(
                    sample.getPressure(),
                    sample.getTilt() ,
                    (short)(1024),
                    sample.getTimestamp()
            );
            scaledFrames.add( newSample );
        }
        // Each segment goes from a key to the sample before the next key, or to the last sample.
        // An empty list has no keys and is left unchanged.
        List<Integer> keypoints = findKeyIndices(scaledFrames);
        for (int i = 0; i < keypoints.size(); i++) {
            int currentKeyPoint = keypoints.get( i );
            int lastUnitVelocity;
            if (i== (keypoints.size() -1)){
                lastUnitVelocity = scaledFrames.size();
            } else {
                int nextKeyPoint = keypoints.get( i +1 );
                lastUnitVelocity = nextKeyPoint;
            }
            interpolateFrameTimes(scaledFrames, currentKeyPoint, lastUnitVelocity-1);
        }

    }

    /**
     * Tries minimum segment lengths of 20, 15, 10 and then 5 samples, and uses the first segment
     * that qualifies. If none qualifies, or the rate comes out zero or negative, the result is 60.
     */
    public static int estimateFrameRate(List<PenSample> frames ) {
        List<Integer> keypoints = findKeyIndices(frames);
        int startInterval = 20;
        boolean found = false;
        float frmRate = 60;
        while (startInterval !=0 ) {
            for (int i=0;i< keypoints.size(); i++) {
                int start = keypoints.get( i );
                int idxThreshold;
                if (i==keypoints.size()-1){
                    idxThreshold = frames.size();
                } else {
                    idxThreshold = keypoints.get( i+1 );
                }
                if ((idxThreshold - start) >= startInterval) {
                    idxThreshold -= 1;
                    frmRate = frameRateBetween(frames, start, idxThreshold);
                    found = true;
                    break;
                }
            }
            if (found) break;
            startInterval = startInterval - 5;
        }
        frmRate = (int) frmRate ;
        int octTime = (int) frmRate;
        if (octTime <= 0)
            frmRate = 60;
        return (int) frmRate;
    }

    /**
     * Divides pressure and tilt by the larger side over 640: a 1280x720 size gives factor 2, so
     * pressure 500 becomes 250, and sizes below 640 enlarge the values. Results are truncated to
     * short, while velocity and timestamp are copied unchanged.
     */
    private static PenSample scaleSample(PenSample current, Size size) {
        PenSample sample = new PenSample();
        final float scaleFactor = Math.max(size.getWidth() , size.getHeight())/640f ;
        float pressure = (float) (current.getPressure())/scaleFactor;
        float tilt = (float) (current.getTilt())/scaleFactor;
        sample.setPressure( (short) ((int)pressure) );
        sample.setTilt( (short)((int)tilt ) );
        sample.setVelocity( current.getVelocity() );
        sample.setTimestamp( current.getTimestamp() );
        return sample;
    }

    private static List<Integer> findKeyIndices(List<PenSample> frames) {
        List<Integer> indices = new ArrayList<>();
        for (int i= 0; i < frames.size(); i++) {
            if (frames.get( i ).getVelocity() == 0) {
                indices.add( i );
            }
        }
        return indices;
    }

    /**
     * Treats timestamps as milliseconds: 29 steps over 500 ms gives 58 per second, which snaps to
     * 60. Rates outside the bands 50 to 70, 110 to 130 and 230 to 250 are truncated to a multiple
     * of ten, so 87 becomes 80.
     */
    private static int frameRateBetween(List<PenSample> frames, int start, int finish) {
        float tDiff =( ((float) frames.get( finish ).getTimestamp()) - frames.get( start ).getTimestamp());
        float frameCount = finish - start;
        float period = tDiff/1000f;
        float frmRate = frameCount/period;
        int octsecond_frm = (int) frmRate;
        //snap near values to common rates
        if (octsecond_frm >= 50 && octsecond_frm <=70)
            octsecond_frm = 60;
        else if (octsecond_frm >= 110 && octsecond_frm <= 130)
            octsecond_frm = 120;
        else if (octsecond_frm >= 230 && octsecond_frm <= 250)
            octsecond_frm = 240;
        else {
            //further rounding
            octsecond_frm = (int) (octsecond_frm * 0.1);
            octsecond_frm = (int) (octsecond_frm /0.1);
        }
        return octsecond_frm;
    }



}
