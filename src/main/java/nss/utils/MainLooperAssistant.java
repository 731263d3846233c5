/*
 * Lets main-thread code block while the main looper keeps running. It pulls messages through the
 * MessageQueue's non-public next method by reflection and dispatches each to its target Handler
 * until a condition holds or a timeout message arrives. The timeout is a delayed TIMEOUT_OCCURRED
 * message posted on a Handler created for that call; when that handler's message comes up, waiting
 * ends with false. The AtomicBoolean overload also serves other threads, which instead wait on the
 * flag's monitor. RunOnMainThread runs an action inline on the main thread and posts it there from
 * any other thread.
 */
package nss.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainLooperAssistant
{
	public static final int InfiniteTimeout = -1;
	/**
	 * Matched together with the per-call timeout handler, so messages with this what value on
	 * other handlers are still dispatched normally.
	 */
	private static final int TIMEOUT_OCCURRED = 2;
	private static final Object TIMEOUT_MESSAGE_TAG = new Object();

	/**
	 * Condition used by the Wait function.
	 */
	public interface ConditionTester {boolean Test();}

	public static void RunOnMainThread(Runnable action)
	{
		// On the main thread the action finishes before this returns; from other threads it is
		// queued and the call returns at once.
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
			action.run();
		else
			(new Handler(Looper.getMainLooper())).post(action);
	}

	private static void scheduleTimeoutMessages(Handler TimeoutHandler, int timeout){
		Message msg = TimeoutHandler.obtainMessage(TIMEOUT_OCCURRED, TIMEOUT_MESSAGE_TAG);
		TimeoutHandler.sendMessageDelayed(msg, timeout);
	}

	/**
	 * Pumps the main looper's messages until the tester reports true or the timeout expires.
	 * Returns false when not called on the main thread.
	 */
	public static boolean Wait(ConditionTester Tester, int timeout)
	{
		if (Looper.myLooper() != Looper.getMainLooper()) return false;
		Handler TimeoutHandler = null;
		// InfiniteTimeout posts no timeout message, so only the tester or a reflection failure can
		// end the loop.
		if (timeout != InfiniteTimeout){
			TimeoutHandler = new Handler(Looper.myLooper());
			scheduleTimeoutMessages(TimeoutHandler, timeout);
		}
		MessageQueue queue = Looper.myQueue();
		Class<?> queueClass = queue.getClass();
		Method nextMethod;
		try
		{
			nextMethod = queueClass.getDeclaredMethod("next");
		}
		catch (Exception e)
		{
			return false;
		}
		nextMethod.setAccessible(true);
		while (true)
		{
			// Tested before each call to next, so a condition that is already true returns without
			// pulling any message.
			if (Tester.Test()) return true;
			Message msg;
			try
			{
				// next blocks until a message is due, so the tester is re-evaluated only after
				// some message arrives.
				msg = (Message) nextMethod.invoke(queue);
			}
			catch (Exception e)
			{
				return false;
			}
			if (msg != null)
			{
				Class<?> msgClass = msg.getClass();
				Handler target;
				try
				{
					Field targetField = msgClass.getDeclaredField("target");
					targetField.setAccessible(true);
					target = (Handler) targetField.get(msg);
				}
				catch (Exception e)
				{
					return false;
				}
				if (target == null)
				{
					// A message with no target handler is skipped without being dispatched.
					continue;
				}
				// Returning here consumes the timeout message without dispatching it.
				if (target == TimeoutHandler && msg.what == TIMEOUT_OCCURRED) return false;
				target.dispatchMessage(msg);
			}
		}
	}

	public static boolean Wait(AtomicBoolean flag, int timeout_ms) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			int check_interval_ms = 200; // Just regular interval check condition
			// Off the main thread the timeout is rounded down to whole 200 ms steps; 450 ms gives
			// 2 checks and a 400 ms deadline. Anything under 200 ms, including InfiniteTimeout (-1
			// / 200 is 0), returns false at once.
			int checks = timeout_ms / check_interval_ms;
			if (checks == 0)
				return false; // Timeout cannot be less than 200ms
			long deadline = SystemClock.elapsedRealtime() + (checks * check_interval_ms);
			synchronized (flag) {
				while (!flag.get()) {
					long remaining = deadline - SystemClock.elapsedRealtime();
					if (remaining <= 0)
						return flag.get();
					try {
						// If the code that sets the flag also calls notify on the same object,
						// this wait wakes early; otherwise the flag and deadline are rechecked
						// within 200 ms.
						flag.wait(Math.min(remaining, 200));
					} catch (InterruptedException ex) {
						// Interruption ends the wait with false, and the thread's interrupt status
						// is not restored here.
						return false;
					}
				}
				return true;
			}
		}
		// On the main thread the flag is polled between dispatched messages, in the same way as
		// the ConditionTester overload.
		Handler TimeoutHandler = null;
		if (timeout_ms != InfiniteTimeout){
			TimeoutHandler = new Handler(Looper.myLooper());
			scheduleTimeoutMessages(TimeoutHandler, timeout_ms);
		}
		MessageQueue queue = Looper.myQueue();
		Class<?> queueClass = queue.getClass();
		Method nextMethod;
		try {
			nextMethod = queueClass.getDeclaredMethod("next");
		} catch (Exception e) {
			return false;
		}
		nextMethod.setAccessible(true);
		while (true) {
			if (flag.get())
				return true;
			Message msg;
			try {
				msg = (Message) nextMethod.invoke(queue);
			} catch (Exception e) {
				return false;
			}
			if (msg != null) {
				Class<?> msgClass = msg.getClass();
				Handler target;
				try {
					Field targetField = msgClass.getDeclaredField("target");
					targetField.setAccessible(true);
					target = (Handler) targetField.get(msg);
				} catch (Exception e) {
					return false;
				}
				if (target == null)
					continue;

				if (target == TimeoutHandler && msg.what == TIMEOUT_OCCURRED)
					return false;
				target.dispatchMessage(msg);
			}
		}
	}
}
