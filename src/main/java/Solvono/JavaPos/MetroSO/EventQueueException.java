package Solvono.JavaPos.MetroSO;

// generic exception class for the EventQueue
public class EventQueueException extends Exception {

        public EventQueueException() {
                super();
        }

        /**
         * The message is returned by getMessage().
         */
        public EventQueueException(String s) {
                super(s);
        }

}
