/*
 * Turns on-screen touches and button presses into HID event parameter maps and executes them
 * through PMOperation objects. SetOperation stores the send and attribute operations.
 * InitHIDBackControl derives scale factors from the view size and runs the attribute operation.
 * The Touch_ methods keep a relative pointer position, which the Button_ methods feed to the
 * Screen_ methods; these, and Keyboard_Back, build a map and run the send operation. When no send
 * operation is stored, every execute step is skipped.
 */
package nss.model;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

import nss.utils.HIDEventSender;
import nss.translator.PMPlayer.BelongingsRecord;
import nss.translator.common.PMOperation;
import nss.translator.common.PMOperationExecutor;
import nss.translator.common.PMOperationManager;
import nss.utils.Logger;

public class HIDBackControl implements PMOperationExecutor{
	static HIDBackControl g_control = null;
	private PMOperation m_HIDAttribute = null;
	private PMOperation m_HIDOperation = null;
	/**
	 * Multiplier from view pixels to the 0..65535 range. It stays 0 until InitHIDBackControl runs
	 * with a send operation stored, so coordinates sent before then are 0.
	 */
	float m_BackChannelxConstant = 0;
	float m_BackChannelyConstant = 0;
	
	float m_BackChannelTouchxConstant = 0;
	float m_BackChannelTouchyConstant = 0;
	private boolean m_VideoPlaying = false;
	
	private ImageView m_Board;
	private Rect touchRect;
	private BelongingsRecord m_SelectedRecord;
	
	//location
	float m_realX = -99999;
	float m_realY = -99999;
	float m_lastX = 0;
	float m_lastY = 0;
	
	
	public static HIDBackControl GetDefaultHIDBackControl() {
		if (g_control != null) {
			return g_control;
		}else {
			g_control = new HIDBackControl();
			return g_control;
		}
		
	}
	
	HashMap<Integer, Object> m_HIDOperations = new HashMap<Integer, Object>();
	HashMap<Integer, Object> m_HIDAttributes = new HashMap<Integer, Object>();
	/**
	 * Registers this instance with the default operation manager as the executor "GUIHIDExecutor".
	 * The operations the send methods need are stored only through SetOperation or the two
	 * setters.
	 */
	public HIDBackControl() {
		PMOperationManager.defaultOperationManager().RegisterExecutor("GUIHIDExecutor", this);
	}
	public void Button_LeftMouseDown() {
		// Acts at the tracked pointer position, truncated to int. If no touch has happened since
		// initialisation, that position is still -99999.
		Screen_MouseDown((int)m_realX,(int)m_realY);
	}

	public void Button_LeftMouseUp() {
		Screen_MouseUp((int)m_realX,(int)m_realY);
	}
	public void Button_RightMouseDown() {
		Screen_RightMouseDown((int)m_realX,(int)m_realY);
	}

	public void Button_RightMouseUp() {
		Screen_RightMouseUp((int)m_realX,(int)m_realY);
	}
	public void Touch_MouseDown(int x,int y) {
		// The first touch after initialisation starts the pointer at 0,0. Later touches only move
		// the reference point, so the pointer keeps its place between strokes, as on a touchpad.
		if(m_realX == -99999 && m_realY == -99999) {
			m_realX = 0;
			m_realY = 0;
		}
		m_lastX = x;
		m_lastY = y;
	}

	public void Touch_MouseMove(float x,float y) {
		// Moves the pointer by the finger's change since the last event, clamping at zero from
		// below only. Example: real 100, last 50 and x 70 give real 120, then last becomes 70.
		m_realX += x -m_lastX;
		m_realY += y-m_lastY;
		if (m_realX < 0) {
			m_realX = 0;
		}
		if (m_realY < 0) {
			m_realY = 0;
		}
		Screen_MouseMove(m_realX, m_realY);
		m_lastX = x;
		m_lastY = y;
	}
	public void Touch_MouseUp(int x,int y) {
		
	}
	public void Screen_MouseUp(int x, int y) {
		int type = 2;
		// Scales pixel coordinates into the 0..65535 range. With a width of 1920 the constant is
		// about 34.13, so x 960 becomes about 32768.
		float mouseParam1 = x*m_BackChannelxConstant;
		float mouseParam2 = y*m_BackChannelyConstant;
		HashMap<String, Object> HIDControlParams = new HashMap<String, Object>();
		
		// The map and type 2 are passed to HIDEventSender before the coordinates are added, and
		// then the same map is executed. The Screen_ methods differ only in the type value: 0
		// move, 1 down, 2 up, 3 and 4 right button, 15 double click.
		HIDEventSender.send(1, HIDControlParams, "HIDType", type,
				"HIDAction");

		HIDControlParams.put("MouseParam1", mouseParam1);
		HIDControlParams.put("MouseParam2", mouseParam2);
		
		if (null != m_HIDOperation) {
			m_HIDOperation.ExecOperation(HIDControlParams, null);
		}
	}
	public void Screen_MouseDown(int x, int y) {
		int type = 1;
		float mouseParam1 = x*m_BackChannelxConstant;
		float mouseParam2 = y*m_BackChannelyConstant;
		HashMap<String, Object> HIDControlParams = new HashMap<String, Object>();
		
		HIDEventSender.send(1, HIDControlParams, "HIDType", type,
				"HIDAction");

		HIDControlParams.put("MouseParam1", mouseParam1);
		HIDControlParams.put("MouseParam2", mouseParam2);
		
		if (null != m_HIDOperation) {
			m_HIDOperation.ExecOperation(HIDControlParams, null);
		}
	}
	public void Screen_RightMouseDown(int x, int y) {
		int type = 3;
		float mouseParam1 = x*m_BackChannelxConstant;
		float mouseParam2 = y*m_BackChannelyConstant;
		HashMap<String, Object> HIDControlParams = new HashMap<String, Object>();
		
		HIDEventSender.send(1, HIDControlParams, "HIDType", type,
				"HIDAction");

		HIDControlParams.put("MouseParam1", mouseParam1);
		HIDControlParams.put("MouseParam2", mouseParam2);
		
		if (null != m_HIDOperation) {
			m_HIDOperation.ExecOperation(HIDControlParams, null);
		}
	}
	public void Screen_RightMouseUp(int x, int y) {
		int type = 4;
		float mouseParam1 = x*m_BackChannelxConstant;
		float mouseParam2 = y*m_BackChannelyConstant;
		HashMap<String, Object> HIDControlParams = new HashMap<String, Object>();
		
		HIDEventSender.send(1, HIDControlParams, "HIDType", type,
				"HIDAction");

		HIDControlParams.put("MouseParam1", mouseParam1);
		HIDControlParams.put("MouseParam2", mouseParam2);
		
		if (null != m_HIDOperation) {
			m_HIDOperation.ExecOperation(HIDControlParams, null);
		}
	}
	public void Screen_MouseMove(float x, float y) {
		int type = 0;
		float mouseParam1 = x*m_BackChannelxConstant;
		float mouseParam2 = y*m_BackChannelyConstant;
		HashMap<String, Object> HIDControlParams = new HashMap<String, Object>();
		HIDEventSender.send(1, HIDControlParams, "HIDType", type,
				"HIDAction");
		HIDControlParams.put("MouseParam1", mouseParam1);
		HIDControlParams.put("MouseParam2", mouseParam2);
		if (null != m_HIDOperation) {
			m_HIDOperation.ExecOperation(HIDControlParams, null);
		}
	}
	public void Screen_MouseDoubleClick(float x, float y) {
		int type = 15;
		float mouseParam1 = x*m_BackChannelxConstant;
		float mouseParam2 = y*m_BackChannelyConstant;
		HashMap<String, Object> HIDControlParams = new HashMap<String, Object>();
		HIDEventSender.send(1, HIDControlParams, "HIDType", type,
				"HIDAction");
		HIDControlParams.put("MouseParam1", mouseParam1);
		HIDControlParams.put("MouseParam2", mouseParam2);
		if (null != m_HIDOperation) {
			m_HIDOperation.ExecOperation(HIDControlParams, null);
		}
	}
	public void Keyboard_Back() {
		HashMap<String, Object> HIDControlParams = new HashMap<String, Object>();
		// Passes 2 instead of 1 as the first argument, type 8, and a Symbol entry instead of mouse
		// coordinates.
		HIDEventSender.send(2, HIDControlParams, "HIDType", 8,
				"HIDAction");
		HIDControlParams.put("Symbol", 1);
		if (null != m_HIDOperation) {
			m_HIDOperation.ExecOperation(HIDControlParams, null);
		}
	}
	
	public boolean InitHIDBackControl(View a_WorkingView) {
		if (null != m_HIDOperation) {
			
			Logger.OutputLog(Log.VERBOSE, "Got m_HIDOperation");
			
			// Back Channel
			this.m_BackChannelxConstant = 65535 / (float)(a_WorkingView.getWidth());
			this.m_BackChannelyConstant = 65535 / (float)(a_WorkingView.getHeight());

			this.m_BackChannelTouchxConstant = 5760 / (float)(a_WorkingView.getWidth());
			this.m_BackChannelTouchyConstant = 3240 / (float)(a_WorkingView.getHeight());
			
			
			// Resets the pointer so that the next Touch_MouseDown starts from 0,0.
			m_realY = -99999;
			m_realX = -99999;
			
			HashMap<String, Object> in = new HashMap<String, Object>();
			HashMap<String, Object> out = new HashMap<String, Object>();
			if (null != m_HIDAttribute) {
				// Runs the attribute operation with empty in and out maps; nothing here reads the
				// out map afterwards.
				m_HIDAttribute.ExecOperation(in, out);
			}
		}
		return true;
	}
	
	public boolean InitHIDBackControl(SynSurfaceView a_WorkingSurfaceView) {
		// Ignores the surface-view argument and takes the size from touchRect, so setRect must
		// have been called first. Unlike the View overload, it leaves the pointer position as it
		// is.
		Rect rect = touchRect;
		int width = rect.right;
        int height = rect.bottom;
		if (null != m_HIDOperation) {
			Logger.OutputLog(Log.VERBOSE, "Got m_HIDOperation");
			
			// Back Channel
			this.m_BackChannelxConstant = 65535 / (float)(width);
			this.m_BackChannelyConstant = 65535 / (float)(height);

			this.m_BackChannelTouchxConstant = 5760 / (float)(width);
			this.m_BackChannelTouchyConstant = 3240 / (float)(height);
			
			
			
			HashMap<String, Object> in = new HashMap<String, Object>();
			HashMap<String, Object> out = new HashMap<String, Object>();
			if (null != m_HIDAttribute) {
				m_HIDAttribute.ExecOperation(in, out);
			}
		}
		return true;
	}
	@Override
	public boolean RemoveOperation(int OperationID) {
		// Removes the id from both maps, but clears both current operations whatever the id was.
		m_HIDOperations.remove(Integer.valueOf(OperationID));
		m_HIDAttributes.remove(Integer.valueOf(OperationID));
		setHIDAttribute(null);
		setHIDOperation(null);
		return true;
	}
	@Override
	public boolean SetOperation(PMOperation op, int OperationID) {
		String opName = op.GetOperationName();
		// An operation with either name becomes the current one for its role and replaces any
		// earlier one. Other names are ignored, and true is still returned.
		if ( opName.equals("PMDT_OP_SendHIDEvent")) {
			m_HIDOperations.put(Integer.valueOf(OperationID), op);
			setHIDOperation(op);
		}
		if (opName.equals("PMDT_OP_SendHIDEvent_Attribute")) {
			m_HIDAttributes.put(Integer.valueOf(OperationID), op);
			setHIDAttribute(op);
		}
		return true;
	}
	@Override
	public void ExecOperation(PMOperation op, boolean stopScreenSaver) {
	}
	@Override
	public boolean ExecSelfOperation(String OperationName,
			HashMap<String, Object> Params,
			HashMap<String, Object> HandleContext) {
		return true;
	}
	public ImageView getBoard() {
		return m_Board;
	}
	public void setBoard(ImageView m_Board) {
		this.m_Board = m_Board;
	}
	public Rect getRect() {
		return touchRect;
	}
	public void setRect(Rect rect) {
		this.touchRect = rect;
	}
	public BelongingsRecord getSelectedRecord() {
		return m_SelectedRecord;
	}
	public void setSelectedRecord(BelongingsRecord m_SelectedRecord) {
		this.m_SelectedRecord = m_SelectedRecord;
	}
	public boolean getVideoPlaying() {
		return m_VideoPlaying;
	}
	public void setVideoPlaying(boolean mVideoPlaying) {
		this.m_VideoPlaying = mVideoPlaying;
	}
	public void setHIDAttribute(PMOperation hIDAttribute) {
		m_HIDAttribute = hIDAttribute;
	}
	public void setHIDOperation(PMOperation hIDOperation) {
		m_HIDOperation = hIDOperation;
	}
	
	
}
