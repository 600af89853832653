/*
 * Named steps of a procedure, each with an int code read through status(). Normal is -1, and the
 * others count up from 0 in declaration order.
 */
package com.cynobex.Fragment;

enum procedureStatus {
    Normal(-1),
    FirstOTALoopCheck(0),
    CusVerChk(1),
    ProVerChk(2),
    FirmVerChk(3),
    OTALoop(4),
    HighSpdStructure(5),
    PrepareStart(6),
    DataTransferring(7),
    ProcedureFin(8),
    ProcedureEnd(9),
    ServiceDiscovering(10),
    ServiceFound(11);
    private int numVal;

    procedureStatus(int numVal) {
        this.numVal = numVal;
    }

    public int status() {
        return numVal;
    }
}
