3/boss1.map,/t1.png
F1
8 2,2
4 11,d_l,8,6,,boss
7
