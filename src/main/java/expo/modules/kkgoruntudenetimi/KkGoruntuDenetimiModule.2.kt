package expo.modules.kkgoruntudenetimi

/**
 * Tag string for this module; the other constants stay private to this file.
 */
private const val ETIKET = "KkGoruntuDenetimi"
private const val MODEL = "nsfw_mobilenet_v2_f16.tflite"
private const val BOYUT = 224

/**
 * The only constant here visible outside this file.
 */
const val ISLEMCI_ADI = "kk-denetim"
