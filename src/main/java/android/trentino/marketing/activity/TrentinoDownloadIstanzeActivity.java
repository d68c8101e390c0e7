/*
 * Shows the download_istanze layout and fills its list with an IstanzeAdapter built on the
 * application context; no fragment is started here.
 */
package android.trentino.marketing.activity;

import android.os.Bundle;
import android.trentino.marketing.adapter.IstanzeAdapter;
import android.widget.ListView;

import it.sybevia.android.it.R;

public class TrentinoDownloadIstanzeActivity extends TrentinoFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_istanze);
		ListView list = (ListView) findViewById(R.id.download_istanze_list);
		IstanzeAdapter adapter = new IstanzeAdapter(getApplicationContext());
		list.setAdapter(adapter);
	}
}
