/*
 * Stand-in for the board of the KPT instrument that InstrumentStandIn plays, as the hidden menu and
 * the production bench reach it (install it on a stand-in): its two relays (MSG_SET_RELAY), the
 * factory reset (MSG_SET_DEFAULT: counted, relays opened; the structures are kept), its LED
 * (MSG_LED_ON), its sensors read in real time (GET_REGVAR: battery, humidity, temperature, digital
 * totalisers and events, pressure), the totalisers' reset (MSG_CLR_DIG_CNT), digital input 5
 * (MSG_GET_DIGIN_5) and its case switch (MSG_GET_CASE_STATE). The production bench
 * (ProductionBench) is wired to it: it reads the relays, drives the event inputs and input 5 and
 * sends pulses to the digital inputs. Its analog inputs, log and modem are not played.
 */
package it.galvezo.easysetup.stubs;

import it.galvezo.easysetup.dao.entity.kpt.structures.LetturaStruct;
import it.galvezo.easysetup.service.kpt.Operation;

public class InstrumentHidden {

    private final InstrumentStandIn instrument;
    private final boolean[] relays = new boolean[2];
    private final float[] events = new float[3];
    private final float[] totals = new float[4];
    private final float temperature = 23.5f, humidity = 48.0f, battery = 3.6f, pressure = 2.5f;
    private boolean digin5;
    private int caseState;
    private int resets;

    private InstrumentHidden(InstrumentStandIn instrument) {
        this.instrument = instrument;
    }

    /** Registers the board's operations on the stand-in. */
    public static InstrumentHidden install(InstrumentStandIn s) {
        InstrumentHidden board = new InstrumentHidden(s);
        s.on(Operation.MSG_SET_RELAY, r -> {
            board.setRelays(r.payload());
            return s.ack();
        });
        s.on(Operation.MSG_SET_DEFAULT, r -> {
            synchronized (board) {
                board.resets++;
                board.relays[0] = board.relays[1] = false;
            }
            return s.reply(Operation.CMD_OK, null);
        });
        s.on(Operation.GET_REGVAR, r -> s.reply(r.op(), board.reading()));
        s.on(Operation.MSG_LED_ON, r -> s.ack());
        s.on(Operation.MSG_CLR_DIG_CNT, r -> {
            synchronized (board) {
                board.totals[r.payload()[0]] = 0;
            }
            return s.ack();
        });
        s.on(Operation.MSG_GET_DIGIN_5, r -> s.reply(r.op(), new byte[]{(byte) (board.digin5() ? 1 : 0)}));
        s.on(Operation.MSG_GET_CASE_STATE, r -> s.reply(r.op(), new byte[]{(byte) board.caseState()}));
        return board;
    }

    /** Relay 1 and relay 2, one byte each (1 closed, 0 open). */
    private synchronized void setRelays(byte[] payload) {
        relays[0] = payload[0] == 1;
        relays[1] = payload[1] == 1;
    }

    public synchronized boolean relay(int number) {
        return relays[number - 1];
    }

    /** How many factory resets it has done. */
    public synchronized int resets() {
        return resets;
    }

    /** What the bench drives on the event inputs 1 to 3 (a closed contact reads 1). */
    public synchronized void event(int number, boolean closed) {
        events[number - 1] = closed ? 1 : 0;
    }

    /** Pulses on each of the four digital inputs, counted by their totalisers. */
    public synchronized void pulses(int count) {
        for (int i = 0; i < totals.length; i++) {
            totals[i] += count;
        }
    }

    /** What the bench drives on digital input 5. */
    public synchronized void digin5(boolean closed) {
        digin5 = closed;
    }

    private synchronized boolean digin5() {
        return digin5;
    }

    /** The case switch as its sensor reads it (242 or more: open; 16 or less: closed). */
    public synchronized void caseState(int value) {
        caseState = value;
    }

    private synchronized int caseState() {
        return caseState;
    }

    /** Its sensors' readings, in the record its firmware sends. */
    private synchronized byte[] reading() throws Exception {
        LetturaStruct l = new LetturaStruct(instrument.type, instrument.firmware);
        l.setValue(LetturaStruct.FIELD_BATT, battery, null);
        l.setValue(LetturaStruct.FIELD_HUM, humidity, null);
        l.setValue(LetturaStruct.FIELD_TEMP, temperature, null);
        l.setValue(LetturaStruct.FIELD_DI1T, totals[0], null);
        l.setValue(LetturaStruct.FIELD_DI2T, totals[1], null);
        l.setValue(LetturaStruct.FIELD_DI3T, totals[2], null);
        l.setValue(LetturaStruct.FIELD_DI4T, totals[3], null);
        l.setValue(LetturaStruct.FIELD_DIEV1, events[0], null);
        l.setValue(LetturaStruct.FIELD_DIEV2, events[1], null);
        l.setValue(LetturaStruct.FIELD_DIEV3, events[2], null);
        l.setValue(LetturaStruct.FIELD_PRESSION, pressure, null);
        return l.getBytes();
    }
}
