package pl.cyrorex;

import android.os.AsyncTask;
import android.util.Log;

//counts created tasks in the main activity (miTaskCount)
//and runs them on the thread pool executor
public class ADNAsyncTask extends AsyncTask<Void, Void, Void>
{
  ADNAsyncTask(MainActivity poActivity)
  {
    poActivity.miTaskCount++;
    Log.d("aidondebug", "new async task, count:"+poActivity.miTaskCount);
  }

  void run()
  {
    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }

  protected Void doInBackground(Void... params)
  {
    return null;
  }
}
