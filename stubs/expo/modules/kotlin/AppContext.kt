// Stand-in for Expo Modules core's AppContext and its module host: Expo's React Native runtime
// cannot be built here. It holds the Android context, registers modules (running OnCreate),
// calls their functions by name with JavaScript's arguments and hands their events to a listener.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class AppContext(val reactContext: Context?) {
  private val modules = mutableMapOf<String, ModuleDefinitionData>()

  /** Receives (module name, event name, body) for every event a module sends. */
  var eventListener: ((String, String, Map<String, Any?>?) -> Unit)? = null

  fun register(module: Module) {
    module.appContext = this
    val definition = module.definition()
    module.definitionData = definition
    modules[definition.name] = definition
    definition.onCreate?.invoke()
  }

  /**
   * Calls [function] of the module registered as [moduleName], as the app's JavaScript would;
   * a function that returns Unit gives null, as undefined reaches JavaScript.
   */
  fun call(moduleName: String, function: String, vararg args: Any?): Any? {
    val definition = modules[moduleName] ?: throw IllegalArgumentException("no module $moduleName")
    val body = definition.functions[function]
      ?: throw IllegalArgumentException("no function $moduleName.$function")
    return body(args.toList()).takeUnless { it == Unit }
  }

  internal fun emit(definition: ModuleDefinitionData, name: String, body: Map<String, Any?>?) {
    require(name in definition.events) { "${definition.name} does not declare event $name" }
    eventListener?.invoke(definition.name, name, body)
  }
}
