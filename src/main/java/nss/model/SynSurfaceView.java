/*
 * Turns finger gestures on a video surface into mouse events for HIDBackControl. Touches count
 * only while video plays and inside touchRect, a video-sized area centred in the view. Their
 * coordinates are shifted to be relative to that area. The touch listener handles moves, drags and
 * press-and-hold, and the click listener fires after a tap to send single, double or right clicks.
 * The two listeners share state through the gesture flags and the down and up points. A board
 * image is fitted over the area while a finger is inside it and hidden when it leaves.
 */
package nss.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

public class SynSurfaceView extends SurfaceView
{
    public SynSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        Init();
    }

    public SynSurfaceView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        Init();
    }

    public SynSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Init();
    }

    public SynSurfaceView(Context context)
    {
        super(context);
        Init();

    }

    private SynSurfaceView m_ImPreview = null;
    private HIDBackControl m_HIDBackControl;
    /**
     * In view coordinates; rebuilt by InitRect on construction, on every size change and each time
     * setBoard runs.
     */
    public Rect touchRect = null;
    /**
     * Every constructor calls this, when the view usually still has zero size; with no configured
     * rect, touchRect then comes out as the empty Rect(0,0,0,0) until onSizeChanged rebuilds it.
     */
    private void Init()
    {
        m_HIDBackControl = HIDBackControl.GetDefaultHIDBackControl();
        m_ImPreview = this;
        this.setOnTouchListener(touchListener);
        this.setOnClickListener(clicklistener);
        InitRect();
    }

    /**
     * Only right and bottom of getRect are read, as width and height; with no configured rect, a
     * 1920x1200 view gives a 1920x1080 area centred at (960,600), so touchRect is
     * (0,60,1920,1140).
     */
    private void InitRect()
    {
        Rect rect = getRect();
        // Center the video area inside the view
        int measureWidth = this.getWidth();
        int measureHeigh = this.getHeight();
        Rect viewRect = new Rect(0, 0, measureWidth, measureHeigh);
        int left = (int) (viewRect.exactCenterX() - rect.right / 2d);
        int top = (int) (viewRect.exactCenterY() - rect.bottom  / 2d);
        int right = (int) (viewRect.exactCenterX() + rect.right / 2d);
        int bottom = (int) (viewRect.exactCenterY() + rect.bottom / 2d);

        touchRect = new Rect(left, top, right, bottom);
    }

    /**
     * The height is width*1080/1920 in either orientation, so a view 1080 px wide gives a 1080x607
     * area.
     */
    public Rect getRect(){
        // Without a configured rect, fall back to a 16:9 area as wide as the view
        if(HIDBackControl.GetDefaultHIDBackControl().getRect()==null){
            Rect VideoRect = new Rect();
            if (this.getHeight() > this.getWidth())
            {

                VideoRect.bottom = (int)(this.getWidth()/1920.0f*1080.0f);
                VideoRect.right = this.getWidth();
            }
            else
            {

                VideoRect.bottom = (int)(this.getWidth()/1920.0f*1080.0f);
                VideoRect.right = this.getWidth();
            }

            return VideoRect;
        }else{
            return HIDBackControl.GetDefaultHIDBackControl().getRect();
        }


    }
    /**
     * Rect.contains includes the left and top edges, excludes the right and bottom ones, and is
     * false for an empty rect.
     */
    private boolean checkRange(int x, int y)
    {
        return touchRect.contains(x, y);
    }

    /**
     * Only offsets the point into the area without scaling, so a touch at (100,160) with touchRect
     * top 60 becomes (100,100).
     */
    private Point getRealXY(int x, int y)
    {

        Point p = new Point(x - touchRect.left, y - touchRect.top);


        return p;
    }

    /**
     * Truncates the fractions toward zero before offsetting.
     */
    private Point getRealXY(float x, float y)
    {
        return getRealXY((int) x, (int) y);
    }

    private Point getRealXY(Point p)
    {
        return getRealXY(p.x, p.y);
    }


    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {

        super.onLayout(changed, left, top, right, bottom);

    }

    /**
     * Keeps touchRect matching the new size, so the range checks use the current layout.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        InitRect();
    }


    /**
     * Per-gesture state: isMove and isDrag turn on once the finger travels 30 px, isDown stays
     * true only for a still press, isRight records a long press for the click listener, and
     * isDouble opens a 350 ms double-click window.
     */
    private boolean isMove = false;
    private boolean isDrag = false;
    private boolean isRight = false;
    private boolean isDouble = false;
    private boolean isDown = false;
    private Point downPoint = new Point();
    private Point upPoint = new Point();
    private Handler mHandler = new Handler();

    /**
     * Posted by the click listener to close the double-click window.
     */
    private Runnable mRun = new Runnable()
    {
        @Override
        public void run()
        {
            isDouble = false;
        }

    };

    long dTime = 0L;

    private final View.OnTouchListener touchListener = new View.OnTouchListener()
    {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            int action = event.getActionMasked();
            int x = (int) event.getX();
            int y = (int) event.getY();

            Point realXY = getRealXY(x, y);

            // Outside playback nothing is sent and the gesture flags are left as they are.
            if(m_HIDBackControl.getVideoPlaying() == true && checkRange(x, y) == true)
            {
                setBoard(View.VISIBLE);
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        // Down only moves the pointer. The press is sent once the finger moves 30 px,
                        // so a plain tap never becomes a drag.
                        m_HIDBackControl.Screen_MouseMove(realXY.x, realXY.y);
                        isDown = true;
                        dTime = event.getDownTime();
                        downPoint = realXY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The press is sent only on the first move that passes the threshold; from
                        // a down at (100,100), a move to (130,105) has dx 30 and sends the press
                        // at (100,100).
                        if(isMove == false && (Math.abs(downPoint.x-realXY.x) >= 30 || Math.abs(downPoint.y-realXY.y) >= 30))
                        {
                            long mmTime = event.getEventTime();
                            long ddTime= event.getDownTime();
                            isMove = true;
                            m_HIDBackControl.Screen_MouseDown(downPoint.x, downPoint.y);
                            isDrag = true;
                        }
                        // A press that has moved can no longer become a right click.
                        if(Math.abs(downPoint.x-realXY.x) >= 30 || Math.abs(downPoint.y-realXY.y) >= 30)
                        {
                            isDown = false;
                        }
                        m_HIDBackControl.Screen_MouseMove(realXY.x, realXY.y);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        upPoint = realXY;
                        // Releases the press sent once the finger moved.
                        if(isDrag == true)
                        {
                            m_HIDBackControl.Screen_MouseUp(realXY.x, realXY.y);
                            isDrag = false;
                        }
                        // A long press without moving becomes a right click
                        if((event.getEventTime() - event.getDownTime()) >= 1500){
                            // For example, a touch held 1600 ms without moving sets isRight, and
                            // the click listener then sends a right click at the down point.
                            if(isDown == true){
                                isRight = true;
                            }
                        }
                        // Resets the gesture so the next down starts fresh.
                        isDown = false;
                        isMove = false;
                        break;
                    default:
                        break;
                }
            }
            else if(m_HIDBackControl.getVideoPlaying() && checkRange(x, y) == false)
            {
                isMove = false;
                m_HIDBackControl.Screen_MouseUp(realXY.x, realXY.y);
                setBoard(View.INVISIBLE);
            }
            // Returning false lets the view's own touch handling run, which calls the click
            // listener after a tap.
            return false;
        }
    };

    /**
     * Recomputes touchRect first so the board covers the current area before its visibility
     * changes.
     */
    private void setBoard(int state)
    {
        ImageView imageView = m_HIDBackControl.getBoard();
        InitRect();
        int left = touchRect.left;
        int top = touchRect.top;
        int right = touchRect.right;
        int bottom = touchRect.bottom;
        imageView.setTop(top);
        imageView.setBottom(bottom);
        imageView.setLeft(left);
        imageView.setRight(right);
        imageView.setVisibility(state);
    }


    private final View.OnClickListener clicklistener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Checks come in order: a pending right click wins, then a second tap within the
            // window, then a single tap.
            if(m_HIDBackControl.getVideoPlaying() == true)
            {
                if(isRight == true)
                {
                    m_HIDBackControl.Screen_RightMouseDown(downPoint.x, downPoint.y);
                    m_HIDBackControl.Screen_RightMouseUp(downPoint.x, downPoint.y);
                    isRight = false;
                }
                else if(isDouble == true)
                {
                    // A second tap within 350 ms sends two press-release pairs at the down point
                    // and closes the window.
                    m_HIDBackControl.Screen_MouseDown(downPoint.x, downPoint.y);
                    m_HIDBackControl.Screen_MouseUp(downPoint.x, downPoint.y);
                    m_HIDBackControl.Screen_MouseDown(downPoint.x, downPoint.y);
                    m_HIDBackControl.Screen_MouseUp(downPoint.x, downPoint.y);
                    isDouble = false;
                }
                else
                {
                    // A single tap clicks at the up point and opens the window; removing the old
                    // callback first stops an earlier timer from closing the new window early.
                    m_HIDBackControl.Screen_MouseDown(upPoint.x, upPoint.y);
                    m_HIDBackControl.Screen_MouseUp(upPoint.x, upPoint.y);
                    isDouble = true;
                    mHandler.removeCallbacks(mRun);
                    mHandler.postDelayed(mRun, 350);
                }
                isDown = false;
            }
        }
    };

}
