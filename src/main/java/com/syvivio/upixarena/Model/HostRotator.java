/*
 * Keeps a rotating list of game server host and port pairs and the currently selected one. The
 * constructor seeds one built-in host per entry of SERVER_NUMBERS in rotated order, advanceHost
 * steps through the list as a ring, and loadHosts appends extra entries parsed from a stored JSON
 * file. The hosts and ports lists are parallel, so position i of one pairs with position i of the
 * other, and hostCount must match their size before advanceHost indexes them.
 */
package com.syvivio.upixarena.Model;

import android.content.Context;

import storage.LogoStore;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Random;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public final class HostRotator {

    public static final int[] SERVER_NUMBERS = { 1, 2, 3 };

    /**
     * Position within hosts, not within SERVER_NUMBERS; the constructor resets it to 0 once the
     * list is rotated.
     */
    public int index;
    public boolean remoteLoaded = false;
    public int hostCount = SERVER_NUMBERS.length;

    public String host;
    public int port;

    /**
     * Starts at 1 for the initial host and grows by one on every advanceHost call.
     */
    public int switchCount = 1;

    public final ArrayList<String> hosts = new ArrayList<>();
    public final ArrayList<Integer> ports = new ArrayList<>();

    public HostRotator(int startIndex) {
        if (startIndex >= 0 && startIndex < this.hostCount) {
            this.index = startIndex;
        } else {
            Random rand = new Random();
            this.index = rand.nextInt(this.hostCount);
        }

        for (int i = 0; i < this.hostCount; i = i + 1) {
            // Example: startIndex 1 gives srv2, srv3, srv1, so position 0 always holds the chosen
            // start server.
            int rotatedIndex = (this.index + i) % this.hostCount;
            int serverNumber = SERVER_NUMBERS[rotatedIndex];

            hosts.add("srv" + serverNumber + ".gamehost.example");
            ports.add(Integer.valueOf(27701));
        }
        this.index = 0;
        this.host = hosts.get(this.index);
        this.port = ports.get(this.index);
    }

    public void loadHosts(Context ctx) {
        try {
            String json = LogoStore.readFile(ctx, "s3.json");
            Type type = new BackupListToken().getType();
            Gson mapper = new Gson();
            ArrayList<Backup> list = mapper.fromJson(json, type);
            // A null parse result, such as from empty content, keeps the built-in list and leaves
            // remoteLoaded false, so advanceHost will try loading again.
            if (null == list) {
                this.hostCount = hosts.size();
                return;
            }
            remoteLoaded = true;
            // move random
            Random rand = new Random();
            // The file's entries are appended starting from a random position and wrapping around.
            int offset = list.isEmpty() ? 0 : rand.nextInt(list.size());
            for (int i = 0; i < list.size(); i = i + 1) {
                int rotatedIndex = (i + offset) % list.size();
                String entryHost = list.get(rotatedIndex).getH();
                int entryPort = list.get(rotatedIndex).getP();
                if (entryPort > 0 && entryHost.length() > 0) {
                    if (hosts.size() == ports.size()) {
                        boolean isNew = true;
                        // check existence
                        for (int k = 0; k < hosts.size(); k = k + 1) {
                            if (hosts.get(k).equals(entryHost) && ports.get(k).intValue() == entryPort) {
                                isNew = false;
                            }
                        }
                        // A host and port pair already present is skipped, so repeated loads never
                        // add duplicates.
                        if (isNew) {
                            hosts.add(entryHost);
                            ports.add(entryPort);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // Also reached after a read or parse error, so hostCount matches the list size on every
        // return.
        this.hostCount = hosts.size();
    }

    public void advanceHost() {
        this.index = this.index + 1;
        this.index = this.index % this.hostCount;
        this.host = hosts.get(this.index);
        this.port = ports.get(this.index);
        this.switchCount = this.switchCount + 1;

        // On reaching the last entry the remote list is loaded; hostCount then grows, so the next
        // call moves to the first new entry instead of wrapping. Example: with three hosts, moving
        // from 1 to 2 loads two more, and the next call goes to index 3.
        if (this.index == this.hostCount - 1) {
            // last -> reload hosts (+ cycle)
            if (!this.remoteLoaded) {
                loadHosts(LogoStore.appContext);
            }
        }
    }
}
