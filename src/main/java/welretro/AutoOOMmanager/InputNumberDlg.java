/*
 * Dialog for entering one oom_adj value: it prefills the current value, passes an accepted number
 * to the listener on Apply and closes, while Cancel passes -9999 and closes.
 */
package welretro.AutoOOMmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class InputNumberDlg extends Dialog implements android.view.View.OnClickListener
{
    private OnNumberChangedListener m_cListener = null;
    private EditText m_cEditText;
    private int m_nValue;
    
    /**
     * nValue prefills the field; l receives the result and is called by both buttons, so it must
     * not be null.
     */
    public InputNumberDlg(Context context, OnNumberChangedListener l, int nValue)
    {
        super(context);

        m_cListener = l;
        m_nValue = nValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.OOMValue);
        
        setContentView(R.layout.select_oom);
        m_cEditText = (EditText)findViewById(R.id.editTextValue);
        // Values outside -17..15 (such as -9999 for "not set") leave the field empty rather than
        // showing them.
        if ( m_nValue >= -17 && m_nValue <= 15 )
            m_cEditText.setText(String.valueOf(m_nValue));
        
        findViewById(R.id.ButtonApply).setOnClickListener(this);
        findViewById(R.id.ButtonCancel).setOnClickListener(this);
    }
    
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.ButtonApply:
            {
                int nValue = String2Int( m_cEditText.getText().toString() );
                // Accepted range is -17..15, as in the prefill check. Out-of-range or unparsable
                // input keeps the dialog open.
                if ( nValue >= -17 && nValue <= 15 )
                {
                    m_cListener.numberChanged(nValue);
                    this.dismiss();
                }
            }
            break;
        case R.id.ButtonCancel:
            {
                // -9999 is the same marker String2Int returns for bad text;
                // MainActivity.numberChanged turns it into "--", clearing that app's limit.
                m_cListener.numberChanged(-9999);
                this.dismiss();
            }
            break;
        default:
            break;
        };
    }
    
    /**
     * Parses the text as an integer, returning -9999 for empty or non-numeric input such as "abc",
     * which then fails the range check.
     */
    private int String2Int(String strText)
    {
        int n = -9999;
        try
        { n = Integer.valueOf(strText); }
        catch (Exception e)
        {}
        return n;
    }
    
    // A callback to notify the number has changed.
    public interface OnNumberChangedListener
    {
        public void numberChanged(int nNumber);
    }
}
