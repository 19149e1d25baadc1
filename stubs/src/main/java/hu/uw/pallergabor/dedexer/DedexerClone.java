/*
 * Stand-in for the dedexer disassembler (served by no registry): its constructor takes the
 * command line "-d <output dir> <dex file>" and disassembles the DEX file into the output folder,
 * handing the work to baksmali.
 */
package hu.uw.pallergabor.dedexer;

import java.io.File;
import java.io.IOException;

import org.jf.baksmali.Baksmali;
import org.jf.baksmali.BaksmaliOptions;
import org.jf.dexlib2.DexFileFactory;

public class DedexerClone {

    public DedexerClone(String[] args) {
        String outDir = ".";
        for (int i = 0; i < args.length - 1; i++) {
            if ("-d".equals(args[i])) {
                outDir = args[++i];
            }
        }
        try {
            Baksmali.disassembleDexFile(DexFileFactory.loadDexFile(args[args.length - 1], null),
                    new File(outDir), 1, new BaksmaliOptions());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to disassemble " + args[args.length - 1], e);
        }
    }
}
