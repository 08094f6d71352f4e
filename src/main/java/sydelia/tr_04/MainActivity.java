/*
 * Drives a remote device over a plain TCP text protocol from one screen. Buttons and the seek bar
 * put a command such as "Q_SPWR=1" into DataSend. ClientThread writes that command to the socket,
 * collects incoming characters into lines ended by '\r' and hands each line to Parser, which
 * applies the changes to the views through runOnUiThread. MyTimerTask runs every two seconds and,
 * unless the seek bar has just been used, asks for all settings; the replies keep the views in
 * step with the device and the countdown closes the connecting dialog. The address and port come
 * from SharedPreferences, so LoadSettings has to run before TCPConnect.
 */
package sydelia.tr_04;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class MainActivity extends AppCompatActivity {

    // Definicja Interfejsu //
    RelativeLayout  MainScreen, SettingScreen, AppScreen;
    Button          btPowerOn, btPowerOff, btAirfan, btHeating, btTimer, btIPSave;
    SeekBar         sbTemperature;
    TextView        tvTemperature, tvMeasureTemperature;
    EditText        etSetIpAddress, etSetPortNumber;
    ProgressDialog  progressDialog;
    // Zmienne lokalne //
    String          IPAddress="", IPPort="";
    /**
     * DataSend is set from the UI and timer threads and taken by the client thread with
     * DataSendUpdater, so a command set while another is being sent is not lost.
     */
    volatile String DataSend="";
    static final AtomicReferenceFieldUpdater<MainActivity, String> DataSendUpdater =
            AtomicReferenceFieldUpdater.newUpdater(MainActivity.class, String.class, "DataSend");
    /**
     * Set by ClientThread when a '\r' ends a line and cleared after Parser has run; only that
     * thread reads or writes it.
     */
    boolean         ReadWait=false;
    /**
     * SendDelay counts the two-second timer ticks still to wait before the next poll, and the seek
     * bar sets it to 4. Timeout counts the polls left before the connecting dialog is closed
     * anyway, and ShowProgressDialog sets it to 8.
     */
    int             SendDelay=0, Timeout=0;
    // Ustawienia TCP //
    Socket                  socket  =   null;
    /**
     * Shared with ClientThread, which replaces it on each new connection and reads the reply bytes
     * from it.
     */
    DataInputStream         dataInputStream = null;
    SharedPreferences       sharedpreferences;
    //TCP Client thread
    ClientThread clientThread = null;
    //Poll timer, cancelled by TCPDisconnect
    Timer myTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        MainScreen      = findViewById(R.id.layout_main);
        SettingScreen   = findViewById(R.id.layout_settings);
        AppScreen       = findViewById(R.id.layout_app);
        btPowerOn       = findViewById(R.id.button_power_on);
        btPowerOff      = findViewById(R.id.button_power_off);
        btAirfan        = findViewById(R.id.button_arifan);
        btHeating       = findViewById(R.id.button_heating);
        btTimer         = findViewById(R.id.button_timer);
        btIPSave        = findViewById(R.id.buttonIPSave);
        sbTemperature   = findViewById(R.id.seekBar_temperature);
        tvMeasureTemperature = findViewById(R.id.textView_meas_temperature);
        tvTemperature   = findViewById(R.id.textView_temperature);
        etSetIpAddress  = findViewById(R.id.editTextIPAddress);
        etSetPortNumber = findViewById(R.id.editTextIPPort);

            // The app starts on the control screen; the settings screen is shown only from the
            // menu.
            SettingScreen.setVisibility(View.GONE);
            MainScreen.setVisibility(View.VISIBLE);
            AppScreen.setBackgroundColor(Color.BLACK);

            // Settings must be loaded before the fields are filled and before TCPConnect, which
            // reads IPAddress and IPPort.
            LoadSettings();
            etSetIpAddress.setText(IPAddress);
            etSetPortNumber.setText(IPPort);
            TCPConnect();

    // Przycisk ON //
            btPowerOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icons change at once, before the device answers; the next poll reply to
                    // Q_SPWR redraws them from the state the device reports.
                    DataSend = "Q_SPWR=1";
                    btPowerOn.setBackgroundResource(R.drawable.ic_poweron_on);
                    btPowerOff.setBackgroundResource(R.drawable.ic_poweroff_off);
                    Vibration();
                }
            });
    // Przycisk OFF //
            btPowerOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataSend = "Q_SPWR=0";
                    btPowerOn.setBackgroundResource(R.drawable.ic_poweron_off);
                    btPowerOff.setBackgroundResource(R.drawable.ic_poweroff_on);
                    Vibration();
                }
            });
    // Przycisk Arifan //
            btAirfan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mode values 0, 1 and 2 match the three mode buttons and the range Parser
                    // accepts for Q_SMODE.
                    DataSend = "Q_SMODE=0";
                    btAirfan.setBackgroundResource(R.drawable.ic_airfan_on);
                    btHeating.setBackgroundResource(R.drawable.ic_heating_off);
                    btTimer.setBackgroundResource(R.drawable.ic_timer_off);
                    Vibration();
                }
            });
    // Przycisk Heating //
            btHeating.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataSend = "Q_SMODE=1";
                    btAirfan.setBackgroundResource(R.drawable.ic_airfan_off);
                    btHeating.setBackgroundResource(R.drawable.ic_heating_on);
                    btTimer.setBackgroundResource(R.drawable.ic_timer_off);
                    Vibration();
                }
            });
    // Przycisk Timer //
            btTimer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataSend = "Q_SMODE=2";
                    btAirfan.setBackgroundResource(R.drawable.ic_airfan_off);
                    btHeating.setBackgroundResource(R.drawable.ic_heating_off);
                    btTimer.setBackgroundResource(R.drawable.ic_timer_on);
                                    Vibration();
                }
            });

    // Suwak Regulacja temperatury //
            sbTemperature.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user update the label here, because a Q_STEMP reply sets
                    // the label itself before calling setProgress. The bar starts at 10 degrees,
                    // so progress 25 shows as 35°C.
                    if (fromUser) {
                        progress = progress + 10;
                        tvTemperature.setText(String.valueOf(progress) + "\u00B0" + "C");
                        // Every movement pushes the next poll back to four timer ticks, so a
                        // Q_STEMP reply cannot move the bar while it is being dragged.
                        SendDelay = 4;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    SendDelay = 4;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The value goes out only on release, with the same offset of 10: progress 12
                    // sends "Q_STEMP=22".
                    int set_temperature = sbTemperature.getProgress();
                    DataSend = "Q_STEMP=" + Integer.toString(set_temperature+10);
                    // Resetting the delay here holds off the poll for six to eight seconds after
                    // release, so the device has time to apply the new value before its reply is
                    // read back.
                    SendDelay = 4;
                }
            });

    // Zapisz IP
            btIPSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new address is stored, but the open connection is kept; the address is
                    // used at the next reconnect or the next onCreate.
                    SaveSettings();
                    SettingScreen.setVisibility(View.GONE);
                    MainScreen.setVisibility(View.VISIBLE);
                    AppScreen.setBackgroundColor(Color.BLACK);
                    Vibration();
                }
            });


    }

    //-------Metody Loklane -------------------------------------------------------------------------------------------------------------------------

    public void Vibration(){
        // Each tap gives an 80 ms buzz.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(80);
    }

    public void SaveSettings(){
        IPAddress = etSetIpAddress.getText().toString();
        IPPort = etSetPortNumber.getText().toString();
        // commit writes the preferences before returning. An empty field is stored as empty and
        // becomes the default again on the next LoadSettings.
        sharedpreferences = getSharedPreferences("AUTHENTICATION_FILE_NAME",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("IPAddress", IPAddress);
        editor.putString("IPPort", IPPort);
        editor.commit();
    }

    public void LoadSettings(){
        sharedpreferences = getSharedPreferences("AUTHENTICATION_FILE_NAME",
                Context.MODE_PRIVATE);

            // Missing or empty values fall back to the default address and port. A port that is
            // not a number is kept as it is and handled in TCPConnect.
            IPAddress = sharedpreferences.getString("IPAddress", "");
            IPPort = sharedpreferences.getString("IPPort", "");
            if(IPAddress.equals("")){
                IPAddress = "10.10.100.254";
            }
            if(IPPort.equals("")){
                IPPort = "8899";
            }
    }
//---------- Metody TCP/IP ---------------------------------------------------------

    public void TCPConnect() {
        // An IPPort that is not a decimal integer, such as an empty one saved from the settings, is
        // passed on as -1, so the client thread ends at once as for a port out of range.
        int Port = -1;
        try {
            Port = Integer.parseInt(IPPort);
        } catch (NumberFormatException ex) {
        }
        // The thread opens the socket itself, so this call returns at once without knowing whether
        // the connection will succeed.
        clientThread = new ClientThread(IPAddress, Port);
        clientThread.start();
        if (clientThread != null) {
            TimerTask myTask = new MyTimerTask();
                    myTimer = new Timer();
            // The first tick comes after one second and the next ones every two seconds. This one
            // timer drives both the polling and the dialog timeout.
            myTimer.schedule(myTask, 1000, 2000);
        }
        // The dialog is closed by the first Q_VER line, or after eight polls; with SendDelay at
        // zero those polls fall at 1, 3, … 15 seconds.
        ShowProgressDialog();
    }

    public void ShowProgressDialog(){
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.Connecting), getResources().getString(R.string.Please_wait) );
        Timeout = 8;
    }

    public void TCPDisconnect() {
        if (clientThread != null) {
            // disconnect only raises a flag. The thread leaves its loop on its next pass and
            // closes its socket in its own finally block, so this call can return before the
            // socket is closed.
            clientThread.disconnect();
        }
        if (myTimer != null) {
            // A cancelled java.util.Timer cannot schedule again, which is why TCPConnect creates a
            // new one each time.
            myTimer.cancel();
        }
    }

    private void SendAllSettings(){
        // The request is put in DataSend like any button command, and the device's answers come
        // back through Parser.
        DataSend = "Q_ALL_USER_SET=?";
        // Timeout stops at zero, so every later poll checks the dialog again; this closes a dialog
        // that never got a Q_VER reply.
        if(Timeout > 0) {Timeout--;}
        if(progressDialog != null && progressDialog.isShowing() && Timeout == 0){
            progressDialog.dismiss();
        }
    }

    //Parser commend //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void Parser(String DataInput) {
        // Runs on ClientThread, so every view change is posted with runOnUiThread. The input is
        // split first on '\r' into commands, then each command on '=' into a name and a value;
        // names that are not listed below are skipped.
        String CommandDataRead="" , CommandRead, ValueRead;
        TextUtils.SimpleStringSplitter splitterValue = new TextUtils.SimpleStringSplitter('=');
        TextUtils.SimpleStringSplitter splitterNext = new TextUtils.SimpleStringSplitter('\r');
        splitterNext.setString(DataInput);
        int Value;
        if(splitterNext.hasNext())
            {CommandDataRead = splitterNext.next();}
        // The loop ends once the empty string has been assigned below after the last command.
        for (; CommandDataRead != ""; ) {
            splitterValue.setString(CommandDataRead);
            if (splitterValue.hasNext()) {
                CommandRead = splitterValue.next();
                // Wersja oprogramowania //
                if (CommandRead.equals("Q_VER")) {
                    ValueRead = splitterValue.next();
                    // Any Q_VER reply closes the connecting dialog whatever its value, because
                    // this runs before the value is parsed.
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    try {
                        // Every non-digit is dropped before parsing, so " 12" parses as 12. A
                        // value with no digits throws NumberFormatException, which is ignored and
                        // leaves the screen unchanged. The other commands below follow the same
                        // rule, except that Q_T1 keeps its minus sign.
                        Value = Integer.parseInt(ValueRead.replaceAll("[\\D]", ""));
                        if ((Value >= 1) && (Value <= 200)) {
                            final float SetFValue = ((float)Value)/10;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    } catch (NumberFormatException ex) {
                    }
                }
                // Temperatura czujnika T1 //
                else if (CommandRead.equals("Q_T1")) {
                    ValueRead = splitterValue.next();
                    try {
                        // Q_T1 is in tenths of a degree: 215 shows as 21.5°C and -15 shows as
                        // -1.5°C. 9990 is shown as dashes, and values below -20 or above 9990 are
                        // ignored.
                        Value = Integer.parseInt(ValueRead.replaceAll("[^\\d-]", ""));
                        if ((Value >= -20) && (Value <= 9990)) {
                            if(Value == 9990)
                                {runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    tvMeasureTemperature.setText("--.- °C");
                                    }
                                });}
                            else{
                                final float SetFValue = ((float)Value)/10;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvMeasureTemperature.setText(String.valueOf(SetFValue) + "°C");
                                    }
                                });
                             }
                        }
                    } catch (NumberFormatException ex) {
                        }
                }
                // Temperatura maksymalna //
                else if (CommandRead.equals("Q_MAXTEMP")) {
                    ValueRead = splitterValue.next();
                    try {
                        Value = Integer.parseInt(ValueRead.replaceAll("[\\D]", ""));
                        // Q_MAXTEMP sets the top of the bar in degrees: 45 sets max 35, so the bar
                        // ends at 45°C after the offset of 10. Only 35 to 60 is accepted.
                        if ((Value >= 35) && (Value <= 60)) {
                            final int SetValue = Value;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sbTemperature.setMax(SetValue - 10);
                                }
                            });
                        }
                    } catch (NumberFormatException ex) {
                    }
                }
                // Temperatura zadana //
                else if (CommandRead.equals("Q_STEMP")) {
                    ValueRead = splitterValue.next();
                    try {
                        Value = Integer.parseInt(ValueRead.replaceAll("[\\D]", ""));
                        // The set temperature is given in whole degrees: 22 shows 22°C and moves
                        // the bar to progress 12.
                        if ((Value >= 10) && (Value <= 100)) {
                            final int SetValue = Value;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                tvTemperature.setText(String.valueOf(SetValue) + "°C");
                                sbTemperature.setProgress(SetValue -10);
                                }
                            });
                        }
                    } catch (NumberFormatException ex) {
                    }
                }
                 // Ustawienie On-OFF //
                else if (CommandRead.equals("Q_SPWR")) {
                    ValueRead = splitterValue.next();
                    try {
                        Value = Integer.parseInt(ValueRead.replaceAll("[\\D]", ""));
                        // Only 0 and 1 are accepted, and they redraw the icons the same way the
                        // two power buttons do.
                        if ((Value >= 0) && (Value<= 1)) {
                            final int SetValue = Value;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(SetValue==0){
                                        btPowerOn.setBackgroundResource(R.drawable.ic_poweron_off);
                                        btPowerOff.setBackgroundResource(R.drawable.ic_poweroff_on);
                                    }
                                    if(SetValue==1){
                                        btPowerOn.setBackgroundResource(R.drawable.ic_poweron_on);
                                        btPowerOff.setBackgroundResource(R.drawable.ic_poweroff_off);
                                    }
                                }
                            });
                        }
                    } catch (NumberFormatException ex) {
                    }
                }
                // Ustawienie trybu pracy //
                else if (CommandRead.equals("Q_SMODE")) {
                    ValueRead = splitterValue.next();
                    try {
                        Value = Integer.parseInt(ValueRead.replaceAll("[\\D]", ""));
                        // A mode outside 0 to 2 leaves the icons unchanged.
                        if ((Value >= 0) && (Value<= 2)) {
                            final int SetValue = Value;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(SetValue==0){
                                        btAirfan.setBackgroundResource(R.drawable.ic_airfan_on);
                                        btHeating.setBackgroundResource(R.drawable.ic_heating_off);
                                        btTimer.setBackgroundResource(R.drawable.ic_timer_off);
                                    }else if(SetValue==1){
                                        btAirfan.setBackgroundResource(R.drawable.ic_airfan_off);
                                        btHeating.setBackgroundResource(R.drawable.ic_heating_on);
                                        btTimer.setBackgroundResource(R.drawable.ic_timer_off);
                                    }else if(SetValue==2){
                                        btAirfan.setBackgroundResource(R.drawable.ic_airfan_off);
                                        btHeating.setBackgroundResource(R.drawable.ic_heating_off);
                                        btTimer.setBackgroundResource(R.drawable.ic_timer_on);
                                    }
                                }
                            });
                        }
                    } catch (NumberFormatException ex) {
                    }
                }
            }
            // ClientThread already cuts lines at '\r', so input from it holds at most one command
            // and this branch finds none.
            if (splitterNext.hasNext()) {
                CommandDataRead = splitterNext.next();
            } else {
                CommandDataRead = "";
            }
        }

    }

    @Override
    public void onBackPressed() {

    }

    /**
     * A screen that is destroyed, as on rotation, drops its connection and poll; the new one
     * connects again in onCreate.
     */
    @Override
    protected void onDestroy() {
        TCPDisconnect();
        super.onDestroy();
    }

    ////////// MENU GÓRNE //////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ReturnValue=true;
        int id = item.getItemId();
        // Settings swaps the layouts and turns the background white; the save button swaps them
        // back.
        if (id == R.id.action_settings) {
            SettingScreen.setVisibility(View.VISIBLE);
            MainScreen.setVisibility(View.GONE);
            AppScreen.setBackgroundColor(Color.WHITE);
        }else if (id == R.id.action_reconnect) {
            // The old thread and timer are stopped before new ones start, so only one poll timer
            // runs. The old thread may still be closing its socket when the new one connects.
            TCPDisconnect();
            TCPConnect();
        }else if (id == R.id.action_exit) {
            // The disconnect only sets flags; System.exit then ends the process.
            TCPDisconnect();
            System.exit(0);
            finish();
        }else{
            ReturnValue = super.onOptionsItemSelected(item);
        }
        return ReturnValue;
    }

    /**
     * Owns one connection and does its socket I/O in a single loop that sends pending commands and
     * reads replies until goOut is set.
     */
    private class ClientThread extends Thread {

        String dstAddress;
        /**
         * ToRead collects the characters of the current line and is used only on this thread.
         */
        int dstPort; String ToRead="";
        /**
         * volatile, so the loop sees the flag when disconnect sets it from the UI thread.
         */
        volatile boolean goOut = false;

        ClientThread(String address, int port) {
            dstAddress = address;
            dstPort = port;
        }

        @Override
        public void run() {
            Socket ThreadSocket = null;
            try {
                // The connection is made here, off the UI thread. An unknown host, a port out of
                // range or any I/O error ends the thread without notice, and the reconnect menu
                // item starts a new one.
                socket = ThreadSocket = new Socket(dstAddress, dstPort);
                dataInputStream = new DataInputStream(socket.getInputStream());
                // Each pass sends at most one command and reads at most one byte. available() is
                // checked first, so read does not wait and goOut and DataSend are checked again on
                // every pass.
                while (!goOut) {
                    String ToSend = DataSend;
                    if(!ToSend.equals("") && DataSendUpdater.compareAndSet(MainActivity.this, ToSend, "")){
                        // Every command goes out with "\n\r" appended. DataSend is cleared only if
                        // it still holds this command, so it is written only once and a command set
                        // meanwhile goes out on the next pass.
                        ToSend = ToSend + "\n\r";
                        socket.getOutputStream().write(ToSend.getBytes());
                    }
                    if(dataInputStream.available()!=0) {
                        // Each byte is taken as one char, so only single-byte text comes through
                        // unchanged.
                        char b = (char) dataInputStream.read();
                        // '\n' is dropped and '\r' ends a line, so "Q_STEMP=22\r\n" gives one call
                        // to Parser with "Q_STEMP=22".
                        if (b!='\n' && b!='\r'){
                            ToRead=ToRead+b;
                        }else{
                            if(b=='\r'){
                                ReadWait=true;
                            }

                        }
                    }
                    // Parser runs on this thread, before the next byte is read.
                    if(ReadWait){
                        Parser(ToRead);
                        ToRead="";
                        ReadWait=false;
                    }
                }
            } catch (UnknownHostException e) {

            } catch (IllegalArgumentException e) {

            } catch (IOException e) {

            } finally {
                // The thread closes its own socket as it ends, on disconnect or after an I/O error.
                try {
                    // Closing the local reference closes the socket this thread opened, even if
                    // the shared socket field now points to a later thread's socket.
                    if (ThreadSocket != null) {ThreadSocket.close();}
                } catch (IOException e) {
                }
            }
        }

        private void disconnect() {
            goOut = true;
        }
    }

    /**
     * Runs on the Timer's own thread, so SendAllSettings and its dialog check run there too.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // SendDelay is counted down only while it is above zero, and the poll runs on the tick
            // that brings it to zero: from 4, the poll comes on the fourth tick.
            if(SendDelay!=0){
                SendDelay--;
            }
            if(SendDelay == 0) {
                SendAllSettings();
            }
        }
    }


}
