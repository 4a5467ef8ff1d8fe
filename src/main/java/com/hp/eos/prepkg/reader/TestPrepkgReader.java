/*
 * Loads the app index from the relative path pkg/app with MobilityAppReader and discards the list,
 * and both setUp methods are empty hooks.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.MobilityApp;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TestPrepkgReader {

    public void test() throws IOException {
        MobilityAppReader reader = new MobilityAppReader();
        List<MobilityApp> apps = reader.load(new File("pkg/app"));
    }

    public void setUp() throws Exception {
    }

    public static void setUpBeforeClass() throws Exception {
    }

}
