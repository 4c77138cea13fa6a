package co.brarodex.copaprose.Services

class OnPushRecievedInterface {


    fun pushReceived() {}


    companion object {

        /**
         * Settable from outside; if it is set to null, instance() builds a fresh one.
         */
        var inst: OnPushRecievedInterface? = null

        // Lazily creates the shared instance on first use
        fun instance(): OnPushRecievedInterface {
            if (inst == null) {
                inst = OnPushRecievedInterface()
            }
            return inst!!
        }
    }
}
