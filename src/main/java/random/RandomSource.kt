/*
 * An abstract bounded integer source whose companion object is itself a serializable default
 * instance that delegates to a factory-created source.
 */
package random

import java.io.Serializable
import util.throwable.RandomSourceFactory

abstract class RandomSource {

  abstract fun nextInt(bound: Int): Int

  companion object DefaultRandomSource : RandomSource(), Serializable {

    private val defaultSource = RandomSourceFactory.instance.create()

    override fun nextInt(bound: Int) = defaultSource.nextInt(bound)

  }

}
