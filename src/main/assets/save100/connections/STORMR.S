PLACEHOLDER 100% SAVE (connections): stands in for the bundled save, which cannot be had here.
