/*
 * Java front for a native command manager whose handle is passed in at construction; each method
 * forwards that handle, together with command names, argument maps and handler objects, to a
 * native call. IssueJob turns the returned native job handle into a PMJob, and
 * IssueAuthorizedCommand passes a BelongingsRecord's native handle along with the command.
 */
package nss.translator.PMPlayer;

import java.util.HashMap;

public class PMCommandManager {

    private long m_ManagerAN;

    public PMCommandManager(long managerAN)
    {

        m_ManagerAN = managerAN;
    }

    private native long AddCommandHandlerAN(long managerAN, String command, PMCommandHandler handler);
    private native boolean CanReceiveCommandAN(long managerAN);
    private native boolean CanSendCommandAN(long managerAN);
    private native boolean IssueAuthorizedCommandAN(long managerAN, long belongingRecordAN, String command, HashMap<String, Object> args, PMCommandHandler handler);
    private native boolean IssueCommandAN(long managerAN, String command, HashMap<String, Object> args, PMCommandHandler handler);
    private native long IssueJobAN(long managerAN, String command, HashMap<String, Object> args, PMJobEventHandler eventSinkp);
    private native void RemoveCommandHandlerAN(long managerAN, String command, long handler);

    public long AddCommandHandler(String command, PMCommandHandler handler){

        return AddCommandHandlerAN(m_ManagerAN, command, handler);
    }

    public boolean CanReceiveCommand(){

        return CanReceiveCommandAN(m_ManagerAN);
    }

    public boolean CanSendCommand(){

        return CanSendCommandAN(m_ManagerAN);
    }

    /**
     * br must not be null, because its native handle is read before the native call.
     */
    public boolean IssueAuthorizedCommand(BelongingsRecord br, String command, HashMap<String, Object> args, PMCommandHandler h){

        return IssueAuthorizedCommandAN(m_ManagerAN, br.GetBelongingsRecordAN(), command, args, h);
    }

    public boolean IssueCommand(String command, HashMap<String, Object> args, PMCommandHandler h){

        return IssueCommandAN(m_ManagerAN, command, args, h);
    }

    public PMJob IssueJob(String command, HashMap<String, Object> args, PMJobEventHandler eventSinkp){

        // A zero native handle means no job was created, so the caller gets null rather than a
        // PMJob.
        long to_an = IssueJobAN(m_ManagerAN, command, args, eventSinkp);

        PMJob job = null;

        if(to_an != 0){

            job = new PMJob(to_an);
        }

        return job;
    }

    public long GetCommandManagerAN(){

        return m_ManagerAN;
    }

    /**
     * Takes the command name and a long handler value, the same type that AddCommandHandler
     * returns.
     */
    public void RemoveCommandHandler(String command, long handler){

        RemoveCommandHandlerAN(m_ManagerAN, command, handler);
    }
}
