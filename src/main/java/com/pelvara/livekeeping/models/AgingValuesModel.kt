/*
 * Holds a from and to day pair as two mutable strings, both empty by default.
 */
package com.pelvara.livekeeping.models

class AgingValuesModel(var fromday: String = "", var toDays: String = "") {


}
