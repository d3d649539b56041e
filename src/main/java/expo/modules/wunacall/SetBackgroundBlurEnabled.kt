package expo.modules.wunacall

class SetBackgroundBlurEnabled : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? = run {
    run {
      // Empty args throw an index error, and a null or non-Boolean first argument throws
      // ClassCastException.
      val enabled = args[0] as Boolean
      BackgroundBlur.setEnabled(enabled)
    }
  }
}
