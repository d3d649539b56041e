/*
 * Casts the first three positional arguments to passphrase, salt string and iteration count, and
 * returns what E2E.pbkdf2 gives for them.
 */
package expo.modules.wunacall

class Pbkdf2AsyncFunction : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        val passphrase = args[0] as String
        val saltB64 = args[1] as String
        // Any Number is accepted and toInt truncates toward zero, so 2.7 becomes 2.
        val iterations = (args[2] as Number).toInt()
        return E2E.pbkdf2(passphrase, saltB64, iterations)
    }
}
