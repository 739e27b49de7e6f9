K
