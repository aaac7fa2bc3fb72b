/*
 * Shows the scanner's state by observing four LiveData streams on a ScannerViewModel that is
 * scoped to the activity. Each observer is tied to the view lifecycle, so updates stop when the
 * view is destroyed and the latest values are delivered again when it is recreated. The cloud
 * state arrives as a string resource id, which picks the icon and also supplies the label text.
 */
package space.melrevel.ward.ui.scanner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import space.melrevel.ward.R

class ScannerFragment : Fragment() {

  private lateinit var scannerViewModel: ScannerViewModel

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // The activity scope lets the model outlive this fragment's view and be shared with anything
    // else that asks the same activity for it.
    scannerViewModel = ViewModelProvider(requireActivity()).get(ScannerViewModel::class.java)
    val root = inflater.inflate(R.layout.fragment_scanner, container, false)
    val iconCloud: ImageView = root.findViewById(R.id.icon_cloud)
    val stateCloud: TextView = root.findViewById(R.id.state_cloud)
    val iconSignature: ImageView = root.findViewById(R.id.icon_signature)
    val valueSignature: TextView = root.findViewById(R.id.value_signature)
    val valueZone: TextView = root.findViewById(R.id.value_zone)
    val msgLog: TextView = root.findViewById(R.id.msg_log)

    scannerViewModel.cloudStateData.observe(viewLifecycleOwner, Observer<Int> {
      // Only these three ids change the icon; any other id leaves the previous icon in place but
      // still sets the label on the next line.
      when (it) {
        R.string.disconnected -> iconCloud.setImageDrawable(resources.getDrawable(R.drawable.ic_cloud_off24px))
        R.string.connected -> iconCloud.setImageDrawable(resources.getDrawable(R.drawable.ic_cloud_done_black_24dp))
        R.string.uploading -> iconCloud.setImageDrawable(resources.getDrawable(R.drawable.ic_cloud_upload24px))
      }
      stateCloud.text = resources.getString(it)
    })

    scannerViewModel.signatureData.observe(viewLifecycleOwner, Observer<String?> {
      // A null value means no "signature" preference is stored.
      if (it == null) {
        iconSignature.setImageDrawable(resources.getDrawable(R.drawable.ic_person_search_black_24dp))
        valueSignature.text = resources.getString(R.string.no_signature)
      } else {
        iconSignature.setImageDrawable(resources.getDrawable(R.drawable.ic_how_to_reg_black_24dp))
        valueSignature.text = it
      }
    })

    scannerViewModel.zoneData.observe(viewLifecycleOwner, Observer<String?> {
        valueZone.text = it ?: resources.getString(R.string.no_zone)
    })

    // Newest messages first
    scannerViewModel.logData.observe(viewLifecycleOwner, Observer<List<ScannerViewModel.MsgLog>> {
        // asReversed reverses the order without copying the list, so a stored log of [a, b, c] is
        // shown as "c\nb\na".
        msgLog.text = it.asReversed().map { it.msg }.joinToString("\n")
    })

    return root
  }
}
