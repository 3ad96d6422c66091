/* Stand-in for the PDF SDK's native library "rdk": empty, so that System.loadLibrary finds it. */
