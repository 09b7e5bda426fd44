// Stand-in for Expo Modules core's Module and its ModuleDefinition builder (Name, Events, OnCreate,
// Function with no argument and with one): Expo's React Native runtime cannot be built here.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal lateinit var definitionData: ModuleDefinitionData

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) =
    appContext.emit(definitionData, name, body)
}

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val onCreate: (() -> Unit)?,
  val functions: Map<String, (List<Any?>) -> Any?>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableSetOf<String>()
  private var onCreate: (() -> Unit)? = null
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { onCreate = body }

  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }

  /**
   * The argument is cast unchecked, so a wrong type fails only where it is used; Expo instead
   * converts it and rejects a mismatch at the call.
   */
  @Suppress("UNCHECKED_CAST")
  fun <R, P0> Function(name: String, body: (P0) -> R) { functions[name] = { args -> body(args[0] as P0) } }

  fun build() = ModuleDefinitionData(name, events, onCreate, functions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
