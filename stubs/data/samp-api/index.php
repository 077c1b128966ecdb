{
 "servers": [
  {
   "players": 120,
   "ping": 45
  },
  {
   "players": 7,
   "ping": 80
  },
  {
   "players": 0,
   "ping": 999
  }
 ]
}
