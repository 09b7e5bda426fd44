// Stand-in for TensorFlow Lite's Interpreter. The real runtime is native code built for Android
// devices only, and the model itself is not to be had, so this runs no model: it fills each
// output row, in order, with the leading float values of the input it is given.
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(model: ByteBuffer, options: Options) {
  class Options {
    /**
     * numThreads is ignored; TensorFlow Lite sizes inference threads by it.
     */
    fun setNumThreads(numThreads: Int): Options = this
  }

  fun run(input: Any, output: Any) {
    val values = (input as ByteBuffer).duplicate().order(input.order()).asFloatBuffer()
    (output as Array<*>).forEach { values.get(it as FloatArray) }
  }
}
