/*
 * Stand-in for the video view of the commercial PortSIP SIP engine (served by no registry). A
 * plain SurfaceView: this stand-in decodes no video, so the surface only keeps its scaling type.
 */
package com.portsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class PortSIPVideoRenderer extends SurfaceView {

    public enum ScalingType {
        SCALE_ASPECT_FIT
    }

    private ScalingType scalingType = ScalingType.SCALE_ASPECT_FIT;

    public PortSIPVideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScalingType(ScalingType scalingType) {
        this.scalingType = scalingType;
    }
}
