namespace java com.welterex.status

/* Status service of the agent: served by MachineStatusCommServer, implemented by MachineStatusCommImpl. */
service MachineStatusComm {
    string getAllStatus(),
    string getStatusByIp(1: string ipStr),
    bool PauseAll(),
    bool PauseByIp(1: string ipStr),
    bool ResumeAll(),
    bool ResumeByIp(1: string ipStr)
}
