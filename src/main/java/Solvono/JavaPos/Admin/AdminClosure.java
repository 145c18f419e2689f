/*
 * Forwards a window-closing event to the given Admin's exitForm method.
 */
package Solvono.JavaPos.Admin;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class AdminClosure extends WindowAdapter {
    private final Admin admin;

    AdminClosure(Admin admin) {
        this.admin = admin;
    }

    public void windowClosing(WindowEvent evt) {
        admin.exitForm(evt);
    }
}
