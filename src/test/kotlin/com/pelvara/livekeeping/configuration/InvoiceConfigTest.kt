/*
 * Exercises the invoice configuration screen and its child screens under Robolectric, checking
 * each change in the server's settings read back through Configs. openInvoice signs in and waits
 * until the screen has loaded. openChild clicks a row and builds the child activity from the
 * intent that click queued for a result. After the child finishes, Configs.returnResult hands its
 * result to the invoice screen, and only then is the stored change awaited. Stored settings are
 * always checked by polling with TestBackend.waitFor. The image tests write a temporary PNG, pick
 * it, crop it with CropImageActivity and upload it.
 */
package com.pelvara.livekeeping.configuration

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.pelvara.livekeeping.R
import com.pelvara.livekeeping.TestBackend
import com.pelvara.livekeeping.activities.ConfigurationInvoiceActivity
import com.pelvara.livekeeping.activities.ConfigurationInvoiceCompanyLogoActivity
import com.pelvara.livekeeping.activities.ConfigurationInvoiceCustomizedHeaderActivity
import com.pelvara.livekeeping.activities.ConfigurationInvoiceDeclarationActivity
import com.pelvara.livekeeping.activities.ConfigurationPdfTemplateActivity
import com.pelvara.livekeeping.adapters.PdfTemplateAdapter
import com.pelvara.livekeeping.cropimage.CropImageActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** Invoice configuration: its switches and bank account, declaration, headers, logo and signature, PDF template. */
@RunWith(RobolectricTestRunner::class)
class InvoiceConfigTest {

    /**
     * The image upload encodes the picture in an AsyncTask; AsyncTask's serial executor is shared
     * by every test of the JVM, so the test runs that step in place rather than queue behind others.
     */
    @Before
    fun backgroundInPlace() = ShadowPausedAsyncTask.overrideExecutor { it.run() }

    /**
     * Posts again on each call, so calling it inside waitFor polls the server for a saved change.
     */
    private fun vouchers(): JSONObject = Configs.settings().getJSONObject("vouchers")

    /** The invoice screen once it shows the server's settings (the bank label is filled last). */
    private fun openInvoice(): ConfigurationInvoiceActivity {
        TestBackend.signIn()
        val screen = TestBackend.start<ConfigurationInvoiceActivity>().get()
        TestBackend.waitFor("settings") { screen.findViewById<TextView>(R.id.tvBankAccount).text.isNotEmpty() }
        return screen
    }

    /** Opens the child screen a row starts for a result. */
    private inline fun <reified T : Activity> openChild(parent: Activity, row: Int): Pair<Intent, T> {
        // The click must queue a start-for-result. Peeking reads that intent without taking it
        // from the queue, and the same intent is later given to returnResult to deliver the
        // child's result against it.
        parent.findViewById<View>(row).performClick()
        val request = shadowOf(parent).peekNextStartedActivityForResult().intent
        return Pair(request, TestBackend.start<T>(request).get())
    }

    @Test
    fun switchesAndBankAccountAreKept() {
        // The starting values are read first, so the checks are relative to them whatever state
        // earlier runs left.
        val before = vouchers()
        val screen = openInvoice()
        assertEquals(before.getBoolean("showNarration"), screen.findViewById<SwitchCompat>(R.id.scIncludeNarration).isChecked)
        // Clicking the narration row flips the setting and sends it at once, with no save button.
        screen.findViewById<View>(R.id.llIncludeNarration).performClick()
        TestBackend.waitFor("narration") { vouchers().getBoolean("showNarration") != before.getBoolean("showNarration") }

        // The first bank ledger listed by the server is expected to match the first row of the
        // picker dialog.
        val bank = Configs.post("Configuration/getBankLedgers", "userId" to "1001", "companyId" to "101", "searchTerm" to "")
            .getJSONObject("data").getJSONArray("ledgerDetails").getJSONObject(0)
        // If bank details are already on, one click turns them off first, so the next click opens
        // the ledger dialog.
        if (screen.findViewById<SwitchCompat>(R.id.scBankAccount).isChecked) screen.findViewById<View>(R.id.llBankAccount).performClick()
        screen.findViewById<View>(R.id.llBankAccount).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Picking a row must close the dialog and show the ledger's name. It must also store the
        // ledger's guid as setBankLedger with showBankDetails true.
        Configs.rows(dialog.findViewById(R.id.recyclerView))[0].findViewById<View>(R.id.rlParent).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(bank.getString("ledgerName"), screen.findViewById<TextView>(R.id.tvBankAccount).text.toString())
        TestBackend.waitFor("bank") { vouchers().getBoolean("showBankDetails") }
        assertEquals(bank.getString("guid"), vouchers().getString("setBankLedger"))

        // A fresh invoice screen must load the stored choices: bank on with the ledger name, and
        // narration flipped from its starting value.
        val again = openInvoice()
        assertTrue(again.findViewById<SwitchCompat>(R.id.scBankAccount).isChecked)
        assertEquals(bank.getString("ledgerName"), again.findViewById<TextView>(R.id.tvBankAccount).text.toString())
        assertEquals(!before.getBoolean("showNarration"), again.findViewById<SwitchCompat>(R.id.scIncludeNarration).isChecked)
        // Clicking the bank row while it is on hides the bank picker and turns showBankDetails off
        // on the server.
        again.findViewById<View>(R.id.llBankAccount).performClick()
        assertEquals(View.GONE, again.findViewById<LinearLayout>(R.id.llSelectBank).visibility)
        TestBackend.waitFor("bank off") { !vouchers().getBoolean("showBankDetails") }
    }

    @Test
    fun declarationIsKept() {
        val invoice = openInvoice()
        val (request, screen) = openChild<ConfigurationInvoiceDeclarationActivity>(invoice, R.id.llDeclaration)
        val switch = screen.findViewById<SwitchCompat>(R.id.scDefaultDeclaration)
        // With the custom switch off, the field shows the server's defaultDeclaration. Switching
        // it on and clearing the text makes save refuse with a toast.
        if (switch.isChecked) switch.isChecked = false
        assertEquals(vouchers().getString("defaultDeclaration"), screen.findViewById<EditText>(R.id.etDeclaration).text.toString())
        switch.isChecked = true
        screen.findViewById<EditText>(R.id.etDeclaration).setText("")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Enter description", Configs.toast())
        assertFalse(screen.isFinishing)

        screen.findViewById<EditText>(R.id.etDeclaration).setText("Goods once sold are taken back within 7 days.")
        // A valid save only finishes the child. The text reaches the server after returnResult
        // hands the child's result to the invoice screen, together with showDeclaration true.
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertTrue(screen.isFinishing)
        Configs.returnResult(invoice, request, screen)
        TestBackend.waitFor("declaration") { vouchers().getString("customisedDeclaration") == "Goods once sold are taken back within 7 days." }
        assertTrue(vouchers().getBoolean("showDeclaration"))
    }

    @Test
    fun customisedHeaderIsKept() {
        // Defaults are read before any change, so the untouched headers can be compared with them
        // afterwards.
        val defaults = vouchers().getJSONObject("defaultHeaders")
        val invoice = openInvoice()
        val (request, screen) = openChild<ConfigurationInvoiceCustomizedHeaderActivity>(invoice, R.id.llInvoiceHeader)
        val switch = screen.findViewById<SwitchCompat>(R.id.scDefaultInvoiceHeader)
        if (switch.isChecked) switch.isChecked = false
        assertEquals(defaults.getString("sales"), screen.findViewById<EditText>(R.id.etSalesHeader).text.toString())
        switch.isChecked = true
        // An empty purchase header is refused, with the purchase-header string resource as the
        // toast.
        screen.findViewById<EditText>(R.id.etPurchaseHeader).setText("")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(screen.getString(R.string.str_purchase_header), Configs.toast())
        assertFalse(screen.isFinishing)

        // Only the sales header changes. Journal must still equal its default after the save, and
        // showCustomisedHeaders must be true.
        screen.findViewById<EditText>(R.id.etPurchaseHeader).setText(defaults.getString("purchase"))
        screen.findViewById<EditText>(R.id.etSalesHeader).setText("Bill of Supply")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        Configs.returnResult(invoice, request, screen)
        TestBackend.waitFor("headers") { vouchers().getJSONObject("customisedHeaders").getString("sales") == "Bill of Supply" }
        val kept = vouchers()
        assertTrue(kept.getBoolean("showCustomisedHeaders"))
        assertEquals(defaults.getString("journal"), kept.getJSONObject("customisedHeaders").getString("journal"))
    }

    /**
     * Depth-first search of the view tree for the first Button. Returns null when the tree holds
     * none.
     */
    private fun button(v: View): Button? =
        if (v is Button) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it)) } }

    /** Picks the image file in the logo screen and crops it with the cropper, as the user does. */
    private fun pickAndCrop(screen: ConfigurationInvoiceCompanyLogoActivity, image: File) {
        screen.findViewById<View>(R.id.ivCompanyLogo).performClick()
        // The logo click must open a chooser, and its answer is faked as RESULT_OK with a file URI
        // to the image.
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, pick.action)
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The picked image makes the logo screen start the cropper for a result. That intent
        // builds CropImageActivity, whose first Button confirms the crop, and the crop result is
        // handed back to the logo screen.
        val cropRequest = shadowOf(screen).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest).setup().get()
        button(crop.window.decorView)!!.performClick()
        assertTrue(crop.isFinishing)
        Configs.returnResult(screen, cropRequest, crop)
    }

    @Test
    fun companyLogoIsCroppedUploadedAndRemoved() {
        // Both storage permissions are granted first, so the pick and crop steps run without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val image = File.createTempFile("logo", ".png").apply { deleteOnExit() }
        // A blank 120 by 80 RGB PNG is enough, since only the upload and a non-empty stored file
        // are checked.
        ImageIO.write(BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", image)

        val invoice = openInvoice()
        val (request, logo) = openChild<ConfigurationInvoiceCompanyLogoActivity>(invoice, R.id.llIncludeCompanyLogo)
        assertEquals("companyLogo", request.getStringExtra("type"))
        pickAndCrop(logo, image)
        // With a newly cropped image the button reads Submit. Once a logo is stored, the reopened
        // screen's button reads Remove.
        assertEquals("Submit", logo.findViewById<Button>(R.id.btnSave).text.toString())
        logo.findViewById<Button>(R.id.btnSave).performClick()
        Configs.returnResult(invoice, request, logo)
        // The stored logo URL must be served by TestBackend, and fetching it must return bytes.
        TestBackend.waitFor("upload") { vouchers().getBoolean("showCompanyLogoImage") }
        val url = vouchers().getString("setCompanyLogoImage")
        assertTrue(url, url.startsWith(TestBackend.baseUrl))
        assertTrue(URL(url).readBytes().isNotEmpty())

        // Opened again, the screen offers to remove the stored logo.
        val again = openInvoice()
        // The reopened invoice screen holds the stored URL. Remove, then back, sends the removal
        // through returnResult, and the server clears the URL to an empty string.
        assertEquals(url, again.jsonCompanyLogo)
        val (request2, logo2) = openChild<ConfigurationInvoiceCompanyLogoActivity>(again, R.id.llIncludeCompanyLogo)
        assertEquals("Remove", logo2.findViewById<Button>(R.id.btnSave).text.toString())
        logo2.findViewById<Button>(R.id.btnSave).performClick()
        logo2.onBackPressed()
        Configs.returnResult(again, request2, logo2)
        TestBackend.waitFor("removed") { !vouchers().getBoolean("showCompanyLogoImage") }
        assertEquals("", vouchers().getString("setCompanyLogoImage"))
    }

    @Test
    fun signatureIsCroppedAndUploaded() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val image = File.createTempFile("sign", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB), "png", image)
        // The previous signature URL is kept, so the wait below only passes on a new, non-empty
        // one.
        val before = vouchers().getString("setSignatureImage")

        val invoice = openInvoice()
        val (request, screen) = openChild<ConfigurationInvoiceCompanyLogoActivity>(invoice, R.id.llIncludeSignature)
        assertEquals("companySignature", request.getStringExtra("type"))
        // A signature already stored is removed first, before the new image is picked.
        if (screen.findViewById<Button>(R.id.btnSave).text == "Remove") screen.findViewById<Button>(R.id.btnSave).performClick()
        pickAndCrop(screen, image)
        screen.findViewById<Button>(R.id.btnSave).performClick()
        Configs.returnResult(invoice, request, screen)
        TestBackend.waitFor("upload") { vouchers().getString("setSignatureImage").let { it.isNotEmpty() && it != before } }
        assertTrue(vouchers().getBoolean("showSignatureImage"))
        assertTrue(URL(vouchers().getString("setSignatureImage")).readBytes().isNotEmpty())
    }

    @Test
    fun pdfTemplateChoiceIsKept() {
        // The server's full template list gives the size to wait for. Exactly one adapter item
        // must be checked, and its id must equal the stored pdfTemplate.
        val templates = Configs.post("Configuration/getAllPdfTemplates", "userId" to "1001", "companyId" to "101", "searchTerm" to "")
            .getJSONObject("data").getJSONArray("templates")
        val current = Configs.settings().getString("pdfTemplate")
        val invoice = openInvoice()
        invoice.findViewById<View>(R.id.llPdfTemplate).performClick()
        val screen = TestBackend.start<ConfigurationPdfTemplateActivity>(TestBackend.nextStarted(invoice)).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("templates") { list.adapter!!.itemCount == templates.length() }
        val adapter = list.adapter as PdfTemplateAdapter
        assertEquals(current, (0 until templates.length()).map { adapter.getItem(it) }.single { it.isChecked }.id)

        // Takes the first template whose _id differs from the current one. Its index is also used
        // as the row to click.
        val other = (0 until templates.length()).first { templates.getJSONObject(it).getString("_id") != current }
        Configs.rows(list)[other].findViewById<View>(R.id.llParent).performClick()
        screen.findViewById<Button>(R.id.btnSave).performClick()
        val name = templates.getJSONObject(other).getString("name")
        // Success is seen through the toast naming the chosen template; after that, the server's
        // pdfTemplate must equal its _id.
        TestBackend.waitFor("save") { Configs.toast() == "$name is now your invoice template." }
        assertEquals(templates.getJSONObject(other).getString("_id"), Configs.settings().getString("pdfTemplate"))

        // A new screen must show that template checked at the same index.
        val again = TestBackend.start<ConfigurationPdfTemplateActivity>().get()
        val list2 = again.findViewById<RecyclerView>(R.id.recyclerView)
        TestBackend.waitFor("templates") { list2.adapter!!.itemCount == templates.length() }
        assertTrue((list2.adapter as PdfTemplateAdapter).getItem(other).isChecked)
    }
}
