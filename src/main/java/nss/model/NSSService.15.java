package nss.model;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import nss.translator.InformWall.NSInformWallManager;
import nss.translator.PMPlayer.PMCommandHandler;
import nss.translator.PMPlayer.PMConferenceObserver;
import nss.translator.PMPlayer.PMGUIDisplayViewController;
import nss.translator.PMPlayer.PMJobDelegate;
import nss.translator.common.PMNotification;
import nss.translator.common.PMOperationExecutor;
import nss.utils.Logger;
import nss.utils.LongPtr;

/**
 * Nested handler classes route named commands to the matching On* methods of this service.
 */
public class NSSService implements  PMConferenceObserver,
        PMGUIDisplayViewController, PMJobDelegate,
        PMOperationExecutor, PMNotification
{
    public NSInformWallManager    m_InformWallManager = null;

    /***
     * Get resolution callback
     */
    public class CmdHandlerGetResolution implements PMCommandHandler {
        NSSService m_Self;
        public CmdHandlerGetResolution(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetResolution(gInData, gOutData);
        }
        /**
         * Command errors are ignored, so a failed query produces no output and no log entry.
         */
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetResolution

    /***
     * Get PlayerAttributes callback
     */
    public class CmdHandlerGetPlayerAttributes implements PMCommandHandler {
        NSSService m_Self;
        public CmdHandlerGetPlayerAttributes(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetPlayerAttributes(gInData, gOutData);
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetPlayerAttributes

    /***
     * Get JoinerList callback
     */
    public class CmdHandlerGetJoinerList implements PMCommandHandler {
        NSSService m_Self;
        public CmdHandlerGetJoinerList(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetJoinerList(gInData, gOutData);
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetJoinerList

    /***
     * Get AudioVolume callback
     */
    public class CmdHandlerGetAudioVolume implements PMCommandHandler {
        NSSService m_Self;
        public CmdHandlerGetAudioVolume(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetAudioVolume(gInData, gOutData);
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetAudioVolume

    /***
     * Get AudioMute callback
     */
    public class CmdHandlerGetAudioMute implements PMCommandHandler {
        NSSService m_Self;
        public CmdHandlerGetAudioMute(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetAudioMute(gInData, gOutData);
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetAudioMute

    /***
     * Get Air-view address callback
     */
    public class CmdHandlerGetAirViewAddress implements PMCommandHandler {
        NSSService m_Self;
        public CmdHandlerGetAirViewAddress(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifierName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnGetAirViewAddress(gInData, gOutData);
        }
        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {}
    } // end of CmdHandlerGetAirViewAddress

    /**
     * Forwards to OnCheckAdmExist, passing along the caller's input and output maps.
     */
    public class CmdHandlerCheckAdmExist implements PMCommandHandler {
        NSSService m_Self;
        public CmdHandlerCheckAdmExist(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifyName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnCheckAdmExist(gInData, gOutData);
        }

        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {
        }

    }

    /**
     * Forwards to OnAddJoinerStatusObserver, passing along the caller's input and output maps.
     */
    public class CmdHandlerAddJoinerStatusObserver implements PMCommandHandler {
        NSSService m_Self;
        public CmdHandlerAddJoinerStatusObserver(NSSService obj) { this.m_Self = obj; }
        @Override
        public void OnCommand(String IdentifyName,
                              HashMap<String, Object> gInData, HashMap<String, Object> gOutData)
        {
            m_Self.OnAddJoinerStatusObserver(gInData, gOutData);
        }

        @Override
        public void OnCommandError(String CmdName, int ErrorCode) {
        }

    }

    /**
     * Turns the asynchronous InformWall acquire request into a blocking call. The result is passed
     * through instance fields, so calls on one helper must not overlap.
     */
    public class AcquireDisplayHelper
    {
        private int m_WorkingAcquireDisplayViewError = 0;
        private LongPtr m_WorkingViewHandle = null;
        NSSService          m_Service;
        NSInformWallManager m_InformWallManager;

        public AcquireDisplayHelper(NSSService service, NSInformWallManager manager) {
            m_Service = service;
            m_InformWallManager = manager;
        }

        // Blocks until the asynchronous acquire request has answered
        public LongPtr AcquireDisplayView(int displayId, int dspViewId)
        {
            // Starts at -1 so that a reply through OnCommandError, which never sets this field,
            // still counts as a failure and the method returns null.
            m_WorkingAcquireDisplayViewError = -1;
            // Count of 1: whichever callback arrives first releases the waiting caller.
            final CountDownLatch cdl = new CountDownLatch(1);
            m_InformWallManager.AcquireDisplayView(-1, displayId, dspViewId, new PMCommandHandler() {
                @Override
                public void OnCommand(String identifierName, HashMap<String, Object> def, HashMap<String, Object> gOutData) {
                    Logger.OutputLog(2, "OnAcquireDisplayViewReturn");
                    m_WorkingAcquireDisplayViewError = (Integer) def.get("ErrorCode");
                    // Only a non-negative ErrorCode is success. The handle is replaced only when
                    // the reply also carries ViewHandle; otherwise the field keeps whatever it
                    // held before, which is null on a fresh helper.
                    if (m_WorkingAcquireDisplayViewError >= 0) {
                        if (def.containsKey("ViewHandle")) {
                            LongPtr ptr = new LongPtr();
                            ptr.Set((Long) def.get("ViewHandle"));
                            m_WorkingViewHandle = ptr;
                        }
                    }
                    // Counted down only after both result fields are written. CountDownLatch then
                    // guarantees the thread woken in await() sees those writes.
                    cdl.countDown();

                    Handler mainThread = new Handler(Looper.getMainLooper()); // 获取主线程的Handler
                    mainThread.post(null);
                }
                @Override
                public void OnCommandError(String IdentifyName, int ErrorCode) {
                    cdl.countDown();

                    Handler mainThread = new Handler(Looper.getMainLooper()); // 获取主线程的Handler
                    mainThread.post(null);
                }
            });

            try {
                // Waits with no timeout, so the caller blocks until one of the two callbacks runs.
                cdl.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing, so code further up can still see
                // the interruption. An interrupt surfaces as an unchecked exception, never as a
                // null return.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }

            // Negative covers both a failed reply and the -1 preset left by OnCommandError.
            if (m_WorkingAcquireDisplayViewError < 0) {
                Logger.OutputLog(4, "NSSService.AcquireDisplayView failed!!!");
                return null;
            }
            return m_WorkingViewHandle;
        }
    }

}
