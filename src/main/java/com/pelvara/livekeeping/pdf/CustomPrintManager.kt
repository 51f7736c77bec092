/*
 * Hands a file to the Android print framework. A manager holds a context and a file path, and
 * PrintingServices asks the system PrintManager to print that path through a MyPdfAdpater, with
 * the path also used as the job name. Any exception raised while setting up the job is printed and
 * swallowed, so callers get no failure signal.
 */
package com.pelvara.livekeeping.pdf

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager

class CustomPrintManager(activity : Context ,filepath : String) {
  var activity : Context? = activity
  var filePath : String? = filepath
  companion object{

      /**
       * Each call builds and returns a new manager without keeping it, so the returned instance
       * always carries the context and path given here.
       */
      fun getInstance( activity: Context,filepath: String)
      :CustomPrintManager{
         return CustomPrintManager(activity,filepath)
      }

  }

    fun PrintingServices(){

       try{
           val printManager = activity?.getSystemService(Context.PRINT_SERVICE) as PrintManager
           val printAttributes = PrintAttributes.Builder()
           printAttributes.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
           // The job asks for 200 by 200 dpi, in colour, on A4 with no minimum margins.
           printAttributes.setResolution(PrintAttributes.Resolution("id","print",200,200))
           printAttributes.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
           printAttributes.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
           // The adapter gets the same path that names the job, so its layout and write callbacks
           // read this file.
           val adpater = MyPdfAdpater(activity!!,filePath.toString())
           printManager.print(filePath.toString(),adpater,printAttributes.build())
       }catch (e : Exception){
           e.printStackTrace()
       }

    }
}
