package com.welterex.status;

import java.util.HashMap;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * Desc: MachineStatusCommServer is used to listen the machine status request.
 */
public class MachineStatusCommServer implements Runnable {

    private TServer m_server;
    private int m_local_port;
    private HashMap<String, RemoteMachineStatus> m_status_map;
    private String m_machine_conf_path;

    /**
     * Constructor of this machine status communication server.
     * @param port : Port number for communicating with clients.
     * @param map : The HashMap of remote machine status, <IP, remoteMachineStatus>
     * @param conf_path : Machine conf file path.
     */
    public MachineStatusCommServer(int port, HashMap<String, RemoteMachineStatus> map, String conf_path){
        m_local_port = port;
        m_status_map = map;
        m_machine_conf_path = conf_path;
    }

    /**
     * The main thread process which is used to listen and response the status query request.
     */
    @Override
    public void run(){
        try{

            TServerSocket serverTransport = new TServerSocket(m_local_port);
            // The handler gets the same map instance, so status queries see live values rather
            // than a snapshot.
            MachineStatusComm.Processor process = new MachineStatusComm.Processor<MachineStatusCommImpl>(new MachineStatusCommImpl(m_status_map, m_machine_conf_path));
            // strictRead and strictWrite are both on, so clients must send versioned binary
            // protocol messages.
            TBinaryProtocol.Factory proFactory = new TBinaryProtocol.Factory(true,true);
            TThreadPoolServer.Args args = new TThreadPoolServer.Args(serverTransport);
            args.processor(process);
            args.protocolFactory(proFactory);

            m_server = new TThreadPoolServer(args);
            // Blocks this thread until stop() is called.
            m_server.serve();

        }catch(TTransportException e){
            // A transport failure, such as the port being in use, ends the thread without serving
            // anything.
            e.printStackTrace();
        }
    }

    /**
     * Stop this communication server if it has been started.
     */
    public void stop(){
        // m_server is only assigned inside run, so calling stop before that point does nothing.
        if(m_server != null){
            m_server.stop();
        }
    }
}
