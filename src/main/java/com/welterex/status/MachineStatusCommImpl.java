package com.welterex.status;

import java.util.HashMap;

import org.apache.thrift.TException;

/**
 * Desc : MachineStatusCommImpl used for handle the request for machine status.
 */
public class MachineStatusCommImpl implements MachineStatusComm.Iface {

    /**
     * The same map instance the server was built with. Reads below hold this map's own monitor,
     * which only keeps out writers that lock the same object.
     */
    private HashMap<String, RemoteMachineStatus> m_status_map;
    private String m_machine_conf_path;

    /**
     * Constructor of MachineStatusCommImpl.
     * @param map : machine status hashmap <IP, RemoteMachineStatus>
     * @param conf_path : machine conf file path.
     */
    public MachineStatusCommImpl(HashMap<String, RemoteMachineStatus> map, String conf_path){
        m_status_map = map;
        m_machine_conf_path = conf_path;
    }

    /**
     * Interface for get All Machines' status.
     * @return All machines's status information.
     * @throws TException
     */
    @Override
    public String getAllStatus() throws TException {
        // The lock is held across the whole serialization, so writers that lock the map cannot
        // change it while it is being iterated.
        synchronized (m_status_map) {
            return RemoteMachineStatus.getAllStatusInJsonStr(m_status_map);
        }
    }

    /**
     * Interface for get One machine's status by ip.
     * @param ipStr ip for identifying the only one remote machine.
     * @return The appointed machine's status information.
     * @throws TException
     */
    @Override
    public String getStatusByIp(String ipStr) throws TException {
        synchronized (m_status_map) {
            return RemoteMachineStatus.getOneStatusInJsonStr(m_status_map, ipStr);
        }
    }

    /**
     * Interface for pause All remote machines' status tailing.
     * @return True for operation succeed, and false represent fail.
     * @throws TException
     */
    @Override
    public boolean PauseAll() throws  TException{
        // Pause and resume never touch the in-memory map. They rewrite need_pause in the conf file
        // at m_machine_conf_path. Any exception (missing file, bad JSON, failed write) is reported
        // to the client as false, not as a Thrift error.
        boolean res = true;
        try{
            res = RemoteMachineStatus.setAllStatus(false, m_machine_conf_path);
        }catch(Exception e){
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Interface for pause only one remote machine's tailing by setting the machine config file.
     * @param ipStr the machine's ip identifier.
     * @return True for operation succeed, and false represent fail.
     * @throws TException
     */
    @Override
    public boolean PauseByIp(String ipStr) throws TException {
        boolean res = true;
        try{
            // Also false when no machine in the conf file has this ip; the file is then left
            // unchanged.
            res = RemoteMachineStatus.setOneStatus(ipStr, false, m_machine_conf_path);
        }catch(Exception e){
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Interface for resume/start to tail All remote machines' status tailing.
     * @return True for operation succeed, and false represent fail.
     * @throws TException
     */
    @Override
    public boolean ResumeAll() throws TException {
        boolean res = true;
        try{
            res = RemoteMachineStatus.setAllStatus(true, m_machine_conf_path);
        }catch(Exception e){
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Interface for resume/start to tail only one remote machine's status for remote machine status config file.
     * @param ipStr ip parameter for identifying the only one remote machine
     * @return True for operation succeed, and false represent fail.
     * @throws TException
     */
    @Override
    public boolean ResumeByIp(String ipStr) throws TException {
        boolean res = true;
        try{
            res = RemoteMachineStatus.setOneStatus(ipStr, true, m_machine_conf_path);
        }catch(Exception e){
            res = false;
            e.printStackTrace();
        }
        return res;
    }

}
