package Solvono.JavaPos.MetroSO;

// generic exception class for the ComArbiter
public class ComArbiterException extends Exception {

        public ComArbiterException() {
                super();
        }

        /**
         * The message is returned by getMessage().
         */
        public ComArbiterException(String s) {
                super(s);
        }
}
