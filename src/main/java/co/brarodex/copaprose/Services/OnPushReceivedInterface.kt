package co.brarodex.copaprose.Services

class OnPushReceivedInterface {


    fun pushReceived() {}


    companion object {

        /**
         * Settable from outside; if it is set to null, instance() builds a fresh one.
         */
        var inst: OnPushReceivedInterface? = null

        // Lazily creates the shared instance on first use
        fun instance(): OnPushReceivedInterface {
            if (inst == null) {
                inst = OnPushReceivedInterface()
            }
            return inst!!
        }
    }
}
