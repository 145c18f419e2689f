/*
 * Forwards the close request of any window it is registered on to the CheckHealth object given at
 * construction, which runs its HandleClose.
 */
package Solvono.JavaPos.Service;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MtlgScanClosure extends WindowAdapter
{
   private final MtlgScan.CheckHealth checkHealth;

   MtlgScanClosure(MtlgScan.CheckHealth checkHealth)
   {
      this.checkHealth = checkHealth;
   }

   public void windowClosing(WindowEvent e)
   {
      checkHealth.HandleClose();
   }
}
