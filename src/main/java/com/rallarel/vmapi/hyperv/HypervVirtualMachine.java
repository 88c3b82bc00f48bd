package com.rallarel.vmapi.hyperv;

import com.rallarel.common.util.xml.Node;
import com.rallarel.vmapi.VirtualMachine;

import java.util.ArrayList;

/**
 * Hyper-V virtual machine filled from the child nodes of one VM element. Names are matched
 * ignoring case, and other nodes are skipped.
 */
public class HypervVirtualMachine extends VirtualMachine {

    public HypervVirtualMachine(){

    }

    public void parseFromXml(ArrayList<Node> nodeList){
        // OperStatus defaults to true before any node is read.
        this.setAttribute(VirtualMachine.ATTRIndex_OperStatus, true);

        for (Node node : nodeList){
            // Name, ID, Host and OperatingSystem are trimmed and stored unchanged. If a node
            // repeats, the last one wins.
            if (node.getName().equalsIgnoreCase("Name") ){
                this.setAttribute(VirtualMachine.ATTRIndex_Name, node.getText().trim());
            }else if (node.getName().equalsIgnoreCase("ID") ){
                this.setAttribute(VirtualMachine.ATTRIndex_UUID, node.getText().trim());
            }else if (node.getName().equalsIgnoreCase("Host") ){
                this.setAttribute(VirtualMachine.ATTRIndex_Host, node.getText().trim());
            }else if (node.getName().equalsIgnoreCase("OperatingSystem") ){
                this.setAttribute(VirtualMachine.ATTRIndex_GuestName, node.getText().trim());
            }else if (node.getName().equalsIgnoreCase("EnabledState") ) {
                // OperationalStatus and EnabledState
                    //2 - Enabled
                    //3 - Disabled
                    //5 - Not Applicable
                    //6 - Disabling
                    //9 - Service
                    //10 - Starting
                    //11 - Stopping
                    //12 - Paused
                    //13 - Suspended
                    //14 - Starting
                    //15 - Taking Snapshot
                    //17 - Running (Critical)
                    //32768 - Paused (Critical)
                    //32769 - Suspended (Critical)
                    //32770 - Starting (Critical)
                    //32773 - Saving (Critical)
                    //32774 - Stopping (Critical)
                    //32776 - Pausing (Critical)
                    //- Resuming - Not applicable
                    //- FastSaved - Not applicable
                    //- FastSaving - Not applicable
                    //- RunningCritical - Not applicable
                    //- OffCritical - Not applicable
                    //- StoppingCritical - Not applicable
                    //- SavedCritical - Not applicable
                    //- PausedCritical - Not applicable
                    //- StartingCritical - Not applicable
                    //- ResetCritical - Not applicable
                    //- SavingCritical - Not applicable
                    //- PausingCritical - Not applicable
                    //- ResumingCritical - Not applicable
                    //  FastSavedCritical - Not applicable
                    //- Migrating - Not applicable
                int state = Integer.parseInt(node.getText().trim());
                // The state text above is read with Integer.parseInt, so empty or non-numeric text
                // throws NumberFormatException out of this method. Any code not listed below keeps
                // power state 3. For example, 12 (Paused) and 10 (Starting) both give 3.
                int powerState = VirtualMachinePowerState_Unknown;
                // 1 covers enabled and starting. 2 covers disabled, saving and stopping. 0 covers
                // not applicable, paused, suspended and pausing.
                switch (state){
                     case 2: //Enabled
                     case 32770: //Starting (Critical)
                     case 32771: //Not Applicable
                     case 32772://Users can log on.
                        powerState = VirtualMachinePowerState_On;
                     break;
                     case 3: //Disabled
                     case 32773: //Saving (Critical)
                     case 32774: //Stoping (Critical)
                     case 32775: //Users cannot log on
                         powerState = VirtualMachinePowerState_Off;
                     break;
                     case 5://Not Applicable
                     case 32768://Paused (Critical)
                     case 32769://Suspended (Critical)
                     case 32776: //Pausing (Critical)
                         powerState = VirtualMachinePowerState_Suspended;
                     break;
                 }
                 // One power state is written per EnabledState node, so the last such node decides
                 // it.
                 this.setAttribute(VirtualMachine.ATTRIndex_PowerState, powerState);
            }else if (node.getName().equalsIgnoreCase("HealthState") ) {
               this.setAttribute(VirtualMachine.ATTRIndex_OperStatus, (Integer.parseInt(node.getText().trim()) == 5));
            }
        }
    }
}
