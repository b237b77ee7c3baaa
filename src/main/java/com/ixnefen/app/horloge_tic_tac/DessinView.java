package com.ixnefen.app.horloge_tic_tac;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress view: a full ring in one color, then a progress arc starting at the top.
 */
public class DessinView extends View {
    private Paint paint = new Paint();
    private Context appContext;
    float avancement;
    float dureeSec;
    boolean infoIsset = false;

    public DessinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.appContext = context;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);

    }

    public void setInfo(int cs,int s,int mn,int h,int duree) {
        infoIsset = true;
        this.dureeSec = duree;
        // Time left in seconds, minus one. For example, 1 min 30.50 s gives 89.5.
        avancement = cs/100f + s + mn * 60 + h * 60 * 60 - 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A negative sweep draws counter-clockwise. Before setInfo, the arc is the full circle.
        // duree must be non-zero for the ratio.
        float angleFinal = -1;
        if(!infoIsset) {
            angleFinal *= 360;
        } else {
            angleFinal *= (avancement * 360f)/ dureeSec;
        }
        // The 5 px inset keeps half of the 10 px stroke inside the view.
        RectF oval = new RectF(5,5,canvas.getWidth()-5,canvas.getHeight()-5);
        paint.setColor(getResources().getColor(R.color.dah));
        canvas.drawArc(oval,0,360,false,paint);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        canvas.drawArc(oval,-90,angleFinal,false,paint);
    }
}
